/*
 * Verifier outcome: either the active product ids or no answer available.
 */
package cn.welbevo.vippurchase

sealed interface Verification {
    data class Verified(val activeProductIds: Set<String>) : Verification
    data object Unavailable : Verification
}
