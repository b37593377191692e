/*
 * Snapshot of purchase state: VIP needs a READY resolution and at least one active product.
 */
package cn.welbevo.vippurchase

data class Entitlement(
    val resolution: Resolution = Resolution.CHECKING,
    val activeProducts: Set<String> = emptySet(),
    val pending: Boolean = false,
) {
    fun isVip(): Boolean = resolution == Resolution.READY && activeProducts.isNotEmpty()
}
