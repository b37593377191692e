/*
 * Adapts an AdMobManager to the AdProvider interface, forwarding status, loading, eligibility and
 * lifecycle calls unchanged. Only show adds logic: it wraps the caller's callback so that
 * onPresentationEnd fires before onFinished receives the manager's completion flag.
 */
package cn.welbevo.adskit.google

import android.app.Activity
import android.view.ViewGroup

import cn.welbevo.adskit.AdFormat
import cn.welbevo.adskit.AdProvider
import cn.welbevo.adskit.Eligibility

class GoogleProvider(val manager: AdMobManager) : AdProvider {
    override val isFullScreen get() = manager.isFullScreen
    override var onPresentationEnd: (() -> Unit)? = null
    override fun setEligibility(value: Eligibility) { manager.setEligibility(value) }
    override fun status(format: AdFormat) = manager.status(format)
    override fun load(format: AdFormat, activity: Activity, container: ViewGroup?) =
        manager.load(format, activity, container)
    override fun show(format: AdFormat, activity: Activity, splashContainer: ViewGroup?, onFinished: ((Boolean) -> Unit)?): Boolean {
        // Rewarded ads are pointless without someone to hand the reward to
        if (format == AdFormat.REWARDED && onFinished == null) return false
        // On completion onPresentationEnd runs before onFinished, so listeners see the
        // presentation end before the outcome; the manager's own return value is passed back.
        return manager.show(format, activity) { completed ->
            onPresentationEnd?.invoke()
            onFinished?.invoke(completed)
        }
    }
    override fun invalidate() = manager.invalidate()
    override fun removeBanner() = manager.removeBanner()
    override fun close() = manager.close()
}
