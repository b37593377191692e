/*
 * Pure mapping to Eligibility: unfinished or pending purchase state, or no permission, gives
 * RESOLVING even for VIP; otherwise VIP or FREE.
 */
package cn.welbevo.gridemi

import cn.welbevo.adskit.Eligibility
import cn.welbevo.vippurchase.Resolution

import kotlin.jvm.JvmStatic

object AdsEligibility {
    @JvmStatic
    fun decide(resolution: Resolution, pending: Boolean, vip: Boolean, allowed: Boolean) = when {
        resolution != Resolution.READY || pending || !allowed -> Eligibility.RESOLVING
        vip -> Eligibility.VIP
        else -> Eligibility.FREE
    }
}
