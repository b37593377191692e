/*
 * Failure categories for billing, purchase lookup, products, verification, purchase and
 * acknowledgement.
 */
package cn.welbevo.vippurchase

enum class PurchaseError {
    BILLING_UNAVAILABLE,
    PURCHASE_QUERY_FAILED,
    PRODUCTS_UNAVAILABLE,
    VERIFICATION_UNAVAILABLE,
    PURCHASE_FAILED,
    ACKNOWLEDGEMENT_FAILED,
}
