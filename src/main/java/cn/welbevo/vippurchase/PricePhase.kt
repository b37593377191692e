/*
 * One pricing stage: display price, optional billing period and cycle count.
 */
package cn.welbevo.vippurchase

data class PricePhase(val formattedPrice: String, val billingPeriod: String?, val cycles: Int)
