/*
 * Regions that RegionalAds maps onto networks; only MAINLAND_CHINA selects Tencent.
 */
package cn.welbevo.adskit

/** 决定广告网络的区域划分。 */
enum class AdRegion {
    MAINLAND_CHINA,
    OTHER,
    UNKNOWN,
}
