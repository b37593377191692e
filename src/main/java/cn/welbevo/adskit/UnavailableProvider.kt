/*
 * Null-object ad provider that reports every format as unavailable and turns every load, show and
 * lifecycle call into a no-op.
 */
package cn.welbevo.adskit

import android.app.Activity
import android.view.ViewGroup

class UnavailableProvider : AdProvider {
    override val isFullScreen = false
    override var onPresentationEnd: (() -> Unit)? = null
    override fun status(format: AdFormat) = AdStatus.UNAVAILABLE
    override fun setEligibility(value: Eligibility) {}
    override fun load(format: AdFormat, activity: Activity, container: ViewGroup?) {}
    override fun removeBanner() {}
    /**
     * Returns false without invoking onFinished, so callers must not wait for that callback.
     */
    override fun show(format: AdFormat, activity: Activity, splashContainer: ViewGroup?, onFinished: ((Boolean) -> Unit)?) = false
    override fun invalidate() {}
    override fun close() {}
}
