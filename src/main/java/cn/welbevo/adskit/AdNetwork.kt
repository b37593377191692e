package cn.welbevo.adskit

/**
 * 广告网络。国区流量由 [TENCENT] 服务,
 * 其余(非国区/未知)由 [GOOGLE] 服务。
 */
enum class AdNetwork {
    /**
     * RegionalAds maps only MAINLAND_CHINA to TENCENT; OTHER and UNKNOWN both use GOOGLE.
     */
    TENCENT,
    GOOGLE,
}
