/*
 * The ad kinds by which rules, cooldowns, loading and showing are keyed.
 */
package cn.welbevo.adskit

/** 广告类型。 */
enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    APP_OPEN,
    REWARDED,
}
