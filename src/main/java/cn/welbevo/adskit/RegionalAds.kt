/*
 * Keeps region, network and a pending region on the main thread, with most entry points checked by
 * threadCheck. A generation counter is bumped by refresh, setRegion, invalidate and close, so a
 * resolver callback applies only if no later call intervened. Load and show first settle any
 * pending region, then act only while neither provider is full screen. Providers trigger settle
 * through onPresentationEnd when a showing ends.
 */
package cn.welbevo.adskit

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup

/**
 * 按区域分发广告:大陆走 [tencent],其余走 [google]。两家都在内存中,只有活跃的那家接收加载与展示。
 *
 * 切换网络时失效旧的活跃供应商并移除其横幅;全屏展示期间的区域变更挂起,待展示结束后再应用。
 */
class RegionalAds(
    private val tencent: AdProvider,
    private val google: AdProvider,
    private val resolveRegion: ((AdRegion) -> Unit) -> Unit,
    private val onChange: () -> Unit = {},
) {
    var region: AdRegion = AdRegion.UNKNOWN
        private set
    var network: AdNetwork = AdNetwork.GOOGLE
        private set

    private var closed = false
    private var generation = 0L
    private var pending: AdRegion? = null
    // Derived from network on each access, so once apply switches network, later calls reach the
    // other provider.
    private val active: AdProvider get() = if (network == AdNetwork.TENCENT) tencent else google

    init {
        // 供应商广告展示结束后尝试结算挂起的重划分;若仍在展示则保留,待下次展示结束再结算。
        tencent.onPresentationEnd = { settle() }
        google.onPresentationEnd = { settle() }
    }

    // Either provider counts, not only the active one.
    val isFullScreen: Boolean get() = tencent.isFullScreen || google.isFullScreen

    /**
     * 通过注入的解析器重新解析区域;关闭后或被更新的请求取代的结果会被丢弃。
     */
    fun refreshRegion() {
        mainThread()
        generation += 1
        val requestGeneration = generation
        resolveRegion {
            mainThread()
            // With two refreshes in a row, the first callback holds 1 while generation is 2, so it
            // is dropped.
            if (!closed && requestGeneration == generation) setRegion(it)
        }
    }

    /**
     * 设置区域;全屏展示期间挂起,待展示结束后应用。
     */
    fun setRegion(value: AdRegion) {
        mainThread()
        if (closed) return
        // Bumping here also discards any resolver result still in flight, so a direct region
        // setting wins over an earlier refresh.
        generation += 1
        if (isFullScreen) pending = value else apply(value)
    }

    /** 非全屏时应用挂起的区域。 */
    private fun settle() {
        // While either provider is full screen, pending stays until a later settle.
        if (isFullScreen) return
        pending?.let { apply(it) }
    }

    private fun apply(value: AdRegion) {
        val newNetwork = if (value == AdRegion.MAINLAND_CHINA) AdNetwork.TENCENT else AdNetwork.GOOGLE
        // Invalidate and removeBanner run while active still names the old provider, because
        // network is reassigned only afterwards.
        if (newNetwork != network) {
            // 网络变化时,丢弃旧的活跃供应商的材料并移除其横幅。
            active.invalidate()
            active.removeBanner()
        }
        region = value
        network = newNetwork
        pending = null
        // onChange fires on every apply, even when the network is unchanged.
        onChange()
    }

    fun setEligibility(value: Eligibility) {
        mainThread()
        tencent.setEligibility(value)
        google.setEligibility(value)
    }

    fun status(format: AdFormat): AdStatus = active.status(format)

    fun load(format: AdFormat, activity: Activity, container: ViewGroup? = null) {
        mainThread()
        if (closed) return
        // Settling first lets a region deferred during a showing take effect before the provider
        // is chosen.
        settle()
        if (isFullScreen) return
        active.load(format, activity, container)
    }

    fun show(
        format: AdFormat,
        activity: Activity,
        splashContainer: ViewGroup? = null,
        onFinished: ((Boolean) -> Unit)? = null,
    ): Boolean {
        mainThread()
        if (closed) return false
        settle()
        return !isFullScreen && active.show(format, activity, splashContainer, onFinished)
    }

    /**
     * 丢弃未完成的区域解析结果,并让两家供应商一起失效。
     */
    fun invalidate() {
        mainThread()
        // Also discards an in-flight region resolution, but leaves region, network and pending as
        // they are.
        generation += 1
        tencent.invalidate()
        google.invalidate()
    }

    /**
     * 移除当前活跃供应商的横幅。
     */
    fun removeBanner() {
        mainThread()
        active.removeBanner()
    }

    /**
     * 关闭:此后的调用被忽略,未完成的区域解析与挂起的区域被丢弃,两家供应商一起关闭。
     */
    fun close() {
        mainThread()
        closed = true
        generation += 1
        pending = null
        tencent.close()
        google.close()
    }

    // 所有入口都限定在主线程;模块内可替换该检查。
    internal var threadCheck: () -> Unit = {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "AdsKit must be called on the main thread"
        }
    }

    private fun mainThread() = threadCheck()
}
