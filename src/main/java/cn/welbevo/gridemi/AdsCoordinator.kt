/*
 * Drives one activity's banner ad: it turns stored user choices and any purchase entitlement into
 * an Eligibility, pushes that to the AdMobManager, runs the consent flow, then loads the banner
 * into its own container. Manager change notifications land in onAdsChanged, which loads only
 * while eligible, consented, resumed and not yet requested. setAllowed, privacyOptions and a
 * return from the background reset flags so this flow repeats. Visibility is recomputed after each
 * change, and close stops further updates.
 */
package cn.welbevo.gridemi

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import cn.welbevo.adskit.AdFormat
import cn.welbevo.adskit.AdRules
import cn.welbevo.adskit.AdStatus
import cn.welbevo.adskit.Eligibility
import cn.welbevo.adskit.google.AdMobManager
import cn.welbevo.vippurchase.Resolution
import cn.welbevo.vippurchase.google.PlayPurchases

class AdsCoordinator(private val activity: Activity) {
    private val preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var resumed = false
    private var backgroundedAt: Long? = null
    private var eligibility = Eligibility.RESOLVING
    /**
     * consentRequested stops repeated consent prompts; consentReady records the last consent
     * result and gates both loading and showing the banner.
     */
    private var consentRequested = false
    private var consentReady = false
    /**
     * Set before each banner load so at most one load is issued until something resets it.
     */
    private var bannerRequested = false
    private var celebrationVisible = false
    val bannerContainer: FrameLayout

    private val billing: PlayPurchases? = null

    var billingChanged: Runnable? = null

    /**
     * onChange is posted through the main-thread handler, so onAdsChanged runs on the main looper
     * alongside all other state changes.
     */
    private val ads = AdMobManager(activity.applicationContext, mapOf(
        AdFormat.BANNER to "YOUR_BANNER_AD_UNIT_ID",
        AdFormat.APP_OPEN to "YOUR_APP_OPEN_AD_UNIT_ID"
    ), AdRules(), onChange = { handler.post(::onAdsChanged) }, true)

    init {
        bannerContainer = FrameLayout(activity).apply {
            // Reserves 50dp, e.g. 150 px at density 3.0, and starts INVISIBLE so the space is held
            // before a banner arrives.
            minimumHeight = (50 * resources.displayMetrics.density).toInt()
            visibility = View.INVISIBLE
            contentDescription = (activity as? MainActivity)?.tr("广告") ?: "广告"
        }
    }

    fun adsEnabled(): Boolean = true
    val isVip: Boolean get() = billing?.entitlement?.isVip() == true
    fun purchaseResolution(): Resolution = billing?.entitlement?.resolution ?: Resolution.UNAVAILABLE
    fun purchasePending(): Boolean = billing?.entitlement?.pending == true
    val isPurchaseReady: Boolean get() = billing != null &&
        "YOUR_GOOGLE_PLAY_PUBLIC_KEY".isNotBlank() &&
        billing.entitlement?.resolution == Resolution.READY &&
        billing.entitlement?.pending == false &&
        billing.offers.isNotEmpty()
    fun purchasePrice(): String? = billing?.offers?.firstOrNull()?.phases?.firstOrNull()?.formattedPrice

    fun start() = billing?.start() ?: Unit
    fun loadProducts() = billing?.loadProducts() ?: Unit
    fun restore() = billing?.refresh() ?: Unit

    fun purchase(): Boolean {
        val owner = billing ?: return false
        if (!isPurchaseReady) return false
        return owner.purchase(activity, owner.offers.first())
    }

    fun setAllowed(allowed: Boolean) {
        preferences.edit().putBoolean("adsAllowed", allowed).putBoolean("adsAsked", true).apply()
        // Clearing these flags and invalidating the manager makes updateEligibility run the
        // consent and banner load flow again from scratch.
        consentRequested = false
        consentReady = false
        bannerRequested = false
        ads.invalidate()
        updateEligibility()
    }

    fun isAllowed() = preferences.getBoolean("adsAllowed", false)
    fun privacyOptionsRequired() = ads.privacyOptionsRequired
    fun privacyOptions() {
        ads.showPrivacyOptions(activity) { completed ->
            consentReady = completed
            bannerRequested = false
            updateEligibility()
        }
    }

    fun setCelebrationVisible(visible: Boolean) { celebrationVisible = visible; updateVisibility() }

    fun attach(parent: ViewGroup) {
        (bannerContainer.parent as? ViewGroup)?.removeView(bannerContainer)
        parent.addView(bannerContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        updateVisibility()
    }

    fun onResume() {
        resumed = true
        // Coming back from the background: re-resolve everything before showing ads again
        if (backgroundedAt != null) {
            backgroundedAt = null
            eligibility = Eligibility.RESOLVING
            // Pushing RESOLVING immediately keeps ads off until updateEligibility decides again;
            // it forwards the new value only if it differs.
            ads.setEligibility(Eligibility.RESOLVING)
            bannerRequested = false
            billing?.refresh()
        }
        updateEligibility()
    }

    fun onPause() { resumed = false; backgroundedAt = SystemClock.elapsedRealtime() }

    fun close() {
        closed = true
        billing?.close()
        ads.close()
        (bannerContainer.parent as? ViewGroup)?.removeView(bannerContainer)
    }

    private fun onAdsChanged() {
        if (closed) return
        updateVisibility()
        // Example: FREE, consented, resumed and not yet requested loads once; the next change
        // notification skips loading because bannerRequested is now true.
        if (eligibility == Eligibility.FREE && consentReady && resumed && !bannerRequested) {
            bannerRequested = true
            ads.load(AdFormat.BANNER, activity, bannerContainer)
        }
    }

    private fun postBillingChanged() { handler.post(::handleBillingChanged) }

    private fun handleBillingChanged() {
        updateEligibility()
        billingChanged?.run()
    }

    private fun updateEligibility() {
        if (closed) return
        val entitlement = billing?.entitlement
        // Without entitlement data the purchase inputs default to ready, not pending and not VIP,
        // leaving the allowed and ageScreened preferences to decide.
        val decided = AdsEligibility.decide(entitlement?.resolution ?: Resolution.READY,
            entitlement?.pending ?: false, entitlement?.isVip() ?: false,
            isAllowed() && preferences.getBoolean("ageScreened", false))
        if (decided != eligibility) {
            eligibility = decided
            ads.setEligibility(decided)
        }
        // RESOLVING or VIP only refreshes visibility; FREE asks for consent once while resumed,
        // then reloads through onAdsChanged once consent is ready.
        if (decided != Eligibility.FREE) updateVisibility()
        else if (!consentRequested && resumed) {
            consentRequested = true
            ads.updateConsent(activity) { completed ->
                consentReady = completed
                if (completed) onAdsChanged() else updateVisibility()
            }
        } else if (consentReady && resumed) onAdsChanged()
    }

    private fun updateVisibility() {
        // GONE collapses the space when closed or VIP; VISIBLE needs every condition including a
        // READY banner; otherwise INVISIBLE keeps the space reserved.
        bannerContainer.visibility =
            if (closed || isVip) View.GONE
            else if (!celebrationVisible && eligibility == Eligibility.FREE && consentReady && ads.status(AdFormat.BANNER) == AdStatus.READY) View.VISIBLE
            else View.INVISIBLE
    }
}
