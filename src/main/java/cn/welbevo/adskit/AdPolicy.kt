/*
 * Decides whether a format may be shown now. A check passes only under FREE eligibility, with a
 * rule that permits the format, and once the cooldown since the last recorded showing has passed.
 * Changing eligibility or rules bumps generation.
 */
package cn.welbevo.adskit

/**
 * 供应商共享的可用性判定与展示冷却记录。
 */
class AdPolicy(private var rules: AdRules = AdRules()) {
    var generation: Long = 0
        private set
    var eligibility: Eligibility = Eligibility.RESOLVING
        set(value) {
            if (value != field) {
                field = value
                generation += 1
            }
        }
    private val lastShown = mutableMapOf<AdFormat, Long>()

    /** 替换规则并递增代数。 */
    fun updateRules(value: AdRules) {
        rules = value
        generation += 1
    }

    /** 递增代数。 */
    fun invalidate() {
        generation += 1
    }

    fun allows(format: AdFormat, nowMillis: Long): Boolean {
        if (eligibility != Eligibility.FREE || !rules.allow(format)) return false
        val last = lastShown[format] ?: return true
        // A clock earlier than the last showing blocks. With the default rules, an interstitial
        // shown at 0 is allowed again from 900000 ms.
        return nowMillis >= last && nowMillis - last >= rules.cooldown(format)
    }

    fun shown(format: AdFormat, nowMillis: Long) {
        lastShown[format] = nowMillis
    }
}
