/*
 * Purchase data handed to a PurchaseVerifier; @JvmOverloads lets Java callers omit the last two
 * fields.
 */
package cn.welbevo.vippurchase

data class PurchaseEvidence @JvmOverloads constructor(
    val productIds: Set<String>,
    val type: ProductType,
    val token: String,
    val packageName: String,
    val originalJson: String = "",
    val signature: String = "",
)
