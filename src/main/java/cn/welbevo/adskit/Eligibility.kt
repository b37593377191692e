/*
 * Who may see ads; AdPolicy allows showing only under FREE.
 */
package cn.welbevo.adskit

/**
 * 应用作者提供的广告资格。
 */
enum class Eligibility {
    /** 资格尚未确定;此时不允许展示广告。 */
    RESOLVING,
    FREE,
    VIP,
}
