package cn.welbevo.vippurchase

/**
 * A configured product: PlayPurchases keys products by [id] and queries each under its [type].
 */
data class Product(val id: String, val type: ProductType)
