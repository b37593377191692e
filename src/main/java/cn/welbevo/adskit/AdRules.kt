/*
 * Per-format show rules. The allow predicate gates formats, and cooldown returns zero for banner
 * and rewarded, so only app-open and interstitial are throttled.
 */
package cn.welbevo.adskit

/** 展示规则:各广告类型的冷却时长与是否允许。 */
data class AdRules(
    val appOpenCooldownMillis: Long = 4 * 60 * 60 * 1000L,
    val interstitialCooldownMillis: Long = 15 * 60 * 1000L,
    val allow: (AdFormat) -> Boolean = { true },
) {
    init {
        // Negative cooldowns are rejected at construction.
        require(appOpenCooldownMillis >= 0 && interstitialCooldownMillis >= 0)
    }

    fun cooldown(format: AdFormat): Long = when (format) {
        AdFormat.APP_OPEN -> appOpenCooldownMillis
        AdFormat.INTERSTITIAL -> interstitialCooldownMillis
        else -> 0
    }
}
