/*
 * Purchasable product option with its plan ids, offer token and ordered price phases.
 */
package cn.welbevo.vippurchase

data class Offer(
    val product: Product,
    val title: String,
    val description: String,
    val basePlanId: String?,
    val offerId: String?,
    val offerToken: String?,
    val phases: List<PricePhase>,
)
