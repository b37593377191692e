/*
 * Callback-based check of purchase evidence that reports its outcome through complete.
 */
package cn.welbevo.vippurchase

fun interface PurchaseVerifier {
    fun verify(evidence: PurchaseEvidence, complete: (Verification) -> Unit)
}
