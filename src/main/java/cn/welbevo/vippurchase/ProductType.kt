/*
 * Kind of product: a subscription or a lifetime purchase.
 */
package cn.welbevo.vippurchase

enum class ProductType { SUBSCRIPTION, LIFETIME }
