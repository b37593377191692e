/*
 * The contract each ad network implementation fulfils: eligibility, per-format status, loading,
 * showing with an optional splash container and finish callback, and teardown. RegionalAds
 * forwards calls to one provider and reads isFullScreen to defer region switches.
 */
package cn.welbevo.adskit

import android.app.Activity
import android.view.ViewGroup

/**
 * 供应商接缝:各广告供应商的共同形态,也是 [RegionalAds] 派发的目标。
 */
interface AdProvider {
    val isFullScreen: Boolean

    /** 全屏展示周期结束时回调,供 [RegionalAds] 应用挂起的区域。 */
    var onPresentationEnd: (() -> Unit)?

    fun setEligibility(value: Eligibility)
    fun status(format: AdFormat): AdStatus
    fun load(format: AdFormat, activity: Activity, container: ViewGroup? = null)
    fun show(
        format: AdFormat,
        activity: Activity,
        splashContainer: ViewGroup? = null,
        onFinished: ((Boolean) -> Unit)? = null,
    ): Boolean

    /** 丢弃所有材料与机器状态。 */
    fun invalidate()
    fun removeBanner()
    fun close()
}
