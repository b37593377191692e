/*
 * Picks the restore message by priority: null while checking, then failure, pending, restored VIP,
 * else nothing found.
 */
package cn.welbevo.gridemi

import cn.welbevo.vippurchase.Resolution

import kotlin.jvm.JvmStatic

object RestoreFeedback {
    @JvmStatic
    fun message(resolution: Resolution, pending: Boolean, vip: Boolean) = when {
        resolution == Resolution.CHECKING -> null
        resolution != Resolution.READY -> "恢复购买失败，请稍后重试。"
        pending -> "购买正在等待确认。"
        vip -> "已恢复永久 VIP。"
        else -> "未找到可恢复的购买。"
    }
}
