/*
 * Wraps Google Mobile Ads and the User Messaging Platform consent flow for banner, interstitial,
 * app open and rewarded ads, keeping one status per format and calling onChange after state
 * changes. Ads are blocked until updateConsent or showPrivacyOptions finishes successfully and the
 * SDK reports it can request ads. load then initializes the SDK, requests the ad and stores it,
 * and show checks its age and the policy before presenting it full screen. Async callbacks carry
 * the policy generation captured at request time and are dropped once it changes or the format
 * leaves the loading set. Every public method must be called on the main thread.
 */
package cn.welbevo.adskit.google

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup

import cn.welbevo.adskit.AdFormat
import cn.welbevo.adskit.AdPolicy
import cn.welbevo.adskit.AdRules
import cn.welbevo.adskit.AdStatus
import cn.welbevo.adskit.Eligibility

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AgeRestrictedTreatment
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Google Mobile Ads with one typed lifecycle per format.
 */
public class AdMobManager(
    context: Context,
    private val unitIds: Map<AdFormat, String>,
    rules: AdRules = AdRules(),
    private val onChange: () -> Unit = {},
    private val childDirected: Boolean = false,
) {
    // The application context is used for SDK initialization and full-screen loads, so those
    // requests do not hold the Activity passed to load.
    private val app = context.applicationContext
    // Posts the SDK initialization result back to the main thread, where all of this class's state
    // is read and written.
    private val handler = Handler(Looper.getMainLooper())
    private val consent = UserMessagingPlatform.getConsentInformation(app)
    private val policy = AdPolicy(rules)

    private var banner: AdView? = null
    private var interstitial: InterstitialAd? = null
    private var appOpen: AppOpenAd? = null
    private var rewarded: RewardedAd? = null

    // Every format starts IDLE, so status() with getValue always finds an entry.
    private val statuses = AdFormat.entries.associateWith { AdStatus.IDLE }.toMutableMap()
    // Formats with an outstanding request; current() treats a callback as stale once its format
    // has been removed from here.
    private val loading = mutableSetOf<AdFormat>()
    // Only full-screen formats get an entry, written by loaded(); show() measures ad age from it.
    private val loadedAt = mutableMapOf<AdFormat, Long>()

    // Set by close() and never reset, so the manager cannot be reused afterwards.
    private var closed = false
    private var consentReady = false
    // Stays true while a consent or privacy-options form is running, which blocks a second flow
    // and makes allowed() false.
    private var consentBusy = false
    private var initializing = false
    private var initialized = false
    // True from just before a full-screen ad is presented until finish() runs in show().
    private var fullScreen = false

    // Changes the process-wide MobileAds request configuration, so the child-directed settings
    // also apply to ad requests made elsewhere in the app.
    init {
        if (childDirected) {
            val config = MobileAds.getRequestConfiguration().toBuilder()
                .setAgeRestrictedTreatment(AgeRestrictedTreatment.CHILD)
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .build()
            MobileAds.setRequestConfiguration(config)
        }
    }

    // Reflects the consent status stored by UMP; a caller can use it to decide whether to offer
    // showPrivacyOptions.
    public val privacyOptionsRequired: Boolean
        get() = consent.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    public val isFullScreen: Boolean
        get() = fullScreen

    public fun status(format: AdFormat): AdStatus = statuses.getValue(format)

    public fun setEligibility(value: Eligibility) {
        onMain()
        // Ads are cleared only when assigning the eligibility changed the policy generation; an
        // assignment that leaves it unchanged keeps loaded ads.
        val generation = policy.generation
        policy.eligibility = value
        if (generation != policy.generation) clearAds()
        onChange()
    }

    // Unlike setEligibility, a rule update always drops every loaded or loading ad.
    public fun updateRules(rules: AdRules) {
        onMain()
        policy.updateRules(rules)
        clearAds()
        onChange()
    }

    public fun updateConsent(
        activity: Activity,
        done: (Boolean) -> Unit = {},
    ) {
        onMain()
        // Rejects at once with false when closed, when another consent flow is running, or when
        // the activity is finishing or destroyed.
        if (closed || consentBusy || !activity.usable) {
            done(false)
            return
        }
        // Marks consent as busy and not ready before the request, so allowed() is false for every
        // format until finishConsent runs.
        consentBusy = true
        consentReady = false
        policy.invalidate()
        clearAds()
        onChange()

        try {
            val request = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(childDirected)
                .build()
            consent.requestConsentInfoUpdate(activity, request, {
                // The update completes asynchronously, so the manager or activity may have closed
                // meanwhile.
                if (closed || !activity.usable) {
                    finishConsent(done, false)
                    return@requestConsentInfoUpdate
                }
                try {
                    // A null formError counts as success.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                        finishConsent(done, formError == null)
                    }
                } catch (_: RuntimeException) {
                    finishConsent(done, false)
                } catch (_: LinkageError) {
                    finishConsent(done, false)
                }
            }, {
                finishConsent(done, false)
            })
        } catch (_: RuntimeException) {
            finishConsent(done, false)
        } catch (_: LinkageError) {
            finishConsent(done, false)
        }
    }

    private fun finishConsent(onComplete: (Boolean) -> Unit, formSucceeded: Boolean) {
        consentBusy = false
        // Even a successful form leaves ads blocked when the SDK cannot request ads or the manager
        // was closed meanwhile.
        consentReady = formSucceeded && !closed && consent.canRequestAds()
        onChange()
        onComplete(consentReady)
    }

    public fun showPrivacyOptions(
        activity: Activity,
        done: (Boolean) -> Unit = {},
    ) {
        onMain()
        // Same gate and reset as updateConsent.
        if (closed || consentBusy || !activity.usable) {
            done(false)
            return
        }
        consentBusy = true
        consentReady = false
        policy.invalidate()
        clearAds()
        onChange()
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                consentBusy = false
                consentReady = formError == null && !closed && consent.canRequestAds()
                onChange()
                done(consentReady)
            }
        } catch (_: RuntimeException) {
            // On an exception consentReady stays false, so ads stay blocked until a later consent
            // flow succeeds.
            consentBusy = false
            onChange()
            done(false)
        } catch (_: LinkageError) {
            consentBusy = false
            onChange()
            done(false)
        }
    }

    public fun load(
        format: AdFormat,
        activity: Activity,
        bannerContainer: ViewGroup? = null,
    ) {
        onMain()
        val unitId = unitIds[format]?.takeIf(String::isNotBlank)
        // Returns without a status change when ads are not allowed, the activity is unusable, a
        // load is already running or an ad is READY.
        if (!allowed(format) || !activity.usable || format in loading ||
            status(format) == AdStatus.READY
        ) return
        // A missing or blank unit id, or a banner without a container, marks the format
        // UNAVAILABLE without a request.
        if (unitId == null || (format == AdFormat.BANNER && bannerContainer == null)) {
            setStatus(format, AdStatus.UNAVAILABLE)
            return
        }

        // Captured so that every callback can drop its result once the generation has moved on.
        val generation = policy.generation
        loading += format
        setStatus(format, AdStatus.LOADING)
        // The callback runs right away once the SDK is initialized, otherwise later from the
        // handler.
        initialize { ready ->
            if (!current(format, generation)) return@initialize
            // A load started while the first initialization is still running receives false here
            // and ends UNAVAILABLE.
            if (!ready) {
                failed(format, generation)
                return@initialize
            }
            try {
                val request = AdRequest.Builder().build()
                when (format) {
                    AdFormat.BANNER -> {
                        @Suppress("DEPRECATION")
                        val view = AdView(activity).also { banner = it }
                        view.setAdSize(AdSize.BANNER)
                        view.adUnitId = unitId
                        view.adListener = object : AdListener() {
                            // The banner never goes through loaded(), so it gets no loadedAt
                            // entry; the view is added to the container only after it has loaded.
                            override fun onAdLoaded() {
                                if (!current(format, generation)) return
                                // failed() here also destroys the view, since the banner field
                                // still holds it.
                                if (!activity.usable) {
                                    failed(format, generation)
                                    return
                                }
                                loading -= format
                                bannerContainer!!.addView(view)
                                setStatus(format, AdStatus.READY)
                            }

                            override fun onAdFailedToLoad(error: LoadAdError) {
                                // Null the field only if it still holds this view, so failed()
                                // does not destroy it a second time. The view is detached here,
                                // since failed() then no longer sees it.
                                if (banner === view) banner = null
                                (view.parent as? ViewGroup)?.removeView(view)
                                view.destroy()
                                failed(format, generation)
                            }
                        }
                        view.loadAd(request)
                    }
                    // Each full-screen loader stores its ad and timestamp through loaded() only
                    // while the request is still current.
                    AdFormat.INTERSTITIAL -> InterstitialAd.load(
                        app,
                        unitId,
                        request,
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(ad: InterstitialAd) {
                                if (!current(format, generation)) return
                                interstitial = ad
                                loaded(format)
                            }
                            override fun onAdFailedToLoad(error: LoadAdError) =
                                failed(format, generation)
                        },
                    )
                    AdFormat.APP_OPEN -> AppOpenAd.load(
                        app,
                        unitId,
                        request,
                        object : AppOpenAd.AppOpenAdLoadCallback() {
                            override fun onAdLoaded(ad: AppOpenAd) {
                                if (!current(format, generation)) return
                                appOpen = ad
                                loaded(format)
                            }
                            override fun onAdFailedToLoad(error: LoadAdError) =
                                failed(format, generation)
                        },
                    )
                    AdFormat.REWARDED -> RewardedAd.load(
                        app,
                        unitId,
                        request,
                        object : RewardedAdLoadCallback() {
                            override fun onAdLoaded(ad: RewardedAd) {
                                if (!current(format, generation)) return
                                rewarded = ad
                                loaded(format)
                            }
                            override fun onAdFailedToLoad(error: LoadAdError) =
                                failed(format, generation)
                        },
                    )
                }
            } catch (_: RuntimeException) {
                failed(format, generation)
            } catch (_: LinkageError) {
                failed(format, generation)
            }
        }
    }

    /**
     * [onFinished] receives true after a dismissal; for rewarded ads only once the reward was earned.
     * Rewarded ads require a non-null [onFinished].
     */
    public fun show(
        format: AdFormat,
        activity: Activity,
        onFinished: ((Boolean) -> Unit)? = null,
    ): Boolean {
        onMain()
        // Rejects banners, rewarded ads without a callback, a second full-screen ad, an unusable
        // or unfocused activity, and formats the policy disallows.
        if (format == AdFormat.BANNER ||
            format == AdFormat.REWARDED && onFinished == null ||
            fullScreen || !activity.usable || !activity.hasWindowFocus() || !allowed(format)
        ) return false

        val now = SystemClock.elapsedRealtime()
        // With no load timestamp nothing is shown and the status is left as is.
        val age = loadedAt[format]?.let { now - it } ?: return false
        // App open ads stay fresh for 4 hours (14,400,000 ms) and the others for 1 hour (3,600,000
        // ms); an interstitial loaded 3,700,000 ms ago is discarded back to IDLE and show returns
        // false.
        val limit = if (format == AdFormat.APP_OPEN) 4 * 60 * 60_000L else 60 * 60_000L
        if (age !in 0 until limit) {
            discard(format)
            return false
        }

        // The BANNER branch only keeps the when exhaustive, since banners were already rejected.
        val ad = when (format) {
            AdFormat.BANNER -> return false
            AdFormat.INTERSTITIAL -> interstitial
            AdFormat.APP_OPEN -> appOpen
            AdFormat.REWARDED -> rewarded
        } ?: return false

        // The flag is set before discard, so the onChange fired by discard already reports full
        // screen; discard also drops the field, so the same ad cannot be shown twice while the
        // local ad still holds it.
        fullScreen = true
        discard(format)
        // Checked again because the onChange callbacks fired by discard may have changed consent,
        // policy or the activity.
        if (!allowed(format) || !activity.usable || !activity.hasWindowFocus()) {
            fullScreen = false
            onChange()
            return false
        }

        var finished = false
        var earned = false
        // Guarded so that onFinished runs once even when a failure callback and an exception both
        // occur.
        fun finish(success: Boolean) {
            if (finished) return
            finished = true
            fullScreen = false
            onChange()
            onFinished?.invoke(success)
        }

        val callback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Records the display time with the policy, whose allows() reads the same
                // elapsedRealtime clock.
                policy.shown(format, SystemClock.elapsedRealtime())
            }

            override fun onAdDismissedFullScreenContent() {
                // A rewarded ad dismissed before the reward listener ran reports false.
                finish(format != AdFormat.REWARDED || earned)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) = finish(false)
        }

        try {
            when (ad) {
                is InterstitialAd -> {
                    ad.fullScreenContentCallback = callback
                    ad.show(activity)
                }
                is AppOpenAd -> {
                    ad.fullScreenContentCallback = callback
                    ad.show(activity)
                }
                is RewardedAd -> {
                    ad.fullScreenContentCallback = callback
                    ad.show(activity) { earned = true }
                }
            }
        } catch (_: RuntimeException) {
            finish(false)
        } catch (_: LinkageError) {
            finish(false)
        }
        // True only means presentation was started; the outcome arrives through onFinished.
        return true
    }

    public fun invalidate() {
        onMain()
        policy.invalidate()
        clearAds()
        onChange()
    }

    // Clears every format and invalidates the policy, not only the banner.
    public fun removeBanner() = invalidate()

    public fun close() {
        onMain()
        // After this, consent flows, loads and shows are rejected, and pending callbacks find
        // allowed() false.
        closed = true
        policy.invalidate()
        clearAds()
        onChange()
    }

    // Initializes the SDK at most once; a caller arriving during initialization gets false instead
    // of waiting.
    private fun initialize(onComplete: (Boolean) -> Unit) {
        if (initialized) {
            onComplete(true)
            return
        }
        if (initializing) {
            onComplete(false)
            return
        }
        initializing = true
        try {
            MobileAds.initialize(app) {
                handler.post {
                    initializing = false
                    initialized = true
                    // Reports ready only if, at completion time, the manager is open and consent
                    // allows requests.
                    onComplete(!closed && consentReady && consent.canRequestAds())
                }
            }
        } catch (_: RuntimeException) {
            // initialized stays false after an exception, so a later load tries again.
            initializing = false
            onComplete(false)
        } catch (_: LinkageError) {
            initializing = false
            onComplete(false)
        }
    }

    private fun allowed(format: AdFormat): Boolean = !closed && consentReady &&
        !consentBusy && consent.canRequestAds() &&
        policy.allows(format, SystemClock.elapsedRealtime())

    // A stale callback returns false with no side effect; a current one that is no longer allowed
    // marks the format UNAVAILABLE first.
    private fun current(format: AdFormat, generation: Long): Boolean {
        if (generation != policy.generation || format !in loading) return false
        if (!allowed(format)) {
            failed(format, generation)
            return false
        }
        return true
    }

    private fun loaded(format: AdFormat) {
        loading -= format
        loadedAt[format] = SystemClock.elapsedRealtime()
        setStatus(format, AdStatus.READY)
    }

    private fun failed(format: AdFormat, generation: Long) {
        // Results from an older generation are ignored so they cannot overwrite statuses set after
        // the reset.
        if (generation != policy.generation) return
        loading -= format
        if (format == AdFormat.BANNER) {
            banner?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
            }
            banner = null
        }
        setStatus(format, AdStatus.UNAVAILABLE)
    }

    // Drops the ad and its timestamp and returns to IDLE, so load can request the format again.
    private fun discard(format: AdFormat) {
        when (format) {
            AdFormat.BANNER -> Unit
            AdFormat.INTERSTITIAL -> interstitial = null
            AdFormat.APP_OPEN -> appOpen = null
            AdFormat.REWARDED -> rewarded = null
        }
        loadedAt.remove(format)
        setStatus(format, AdStatus.IDLE)
    }

    // Emptying loading makes current() reject pending callbacks; only the banner view is detached
    // and destroyed, while full-screen ads are released by dropping their references.
    private fun clearAds() {
        loading.clear()
        interstitial = null
        appOpen = null
        rewarded = null
        loadedAt.clear()
        banner?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        banner = null
        // Statuses are written directly without onChange; each caller of clearAds calls onChange
        // afterwards.
        AdFormat.entries.forEach { statuses[it] = AdStatus.IDLE }
    }

    private fun setStatus(format: AdFormat, status: AdStatus) {
        // Each status change fires onChange, so one call may notify listeners more than once.
        statuses[format] = status
        onChange()
    }

    private val Activity.usable: Boolean
        get() = !isFinishing && !isDestroyed

    private fun onMain() {
        // State is not synchronized, so a call from any other thread throws IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "AdsKit must be called on the main thread"
        }
    }
}
