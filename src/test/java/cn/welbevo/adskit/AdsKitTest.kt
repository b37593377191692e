/*
 * Exercises the ads kit as a caller would, under Robolectric. An AdMobManager is set to FREE and
 * given consent, and then each AdFormat is loaded and shown. idle() delivers the callbacks posted
 * to the main looper, and later() moves its clock past the show intervals and the cache lifetime.
 * RegionalAds is checked for routing loads by AdRegion and for holding a region change until a
 * show ends. HttpRegionResolver is checked for mapping JSON feeds, served from a temp folder, to
 * regions, and AdStrings for its language fallbacks.
 */
package cn.welbevo.adskit

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import cn.welbevo.adskit.google.AdMobManager
import cn.welbevo.adskit.google.GoogleProvider
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import example.vendor.UpdateFeedServer
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** adskit from its caller's side, with the ads stand-in (stubs/com/google). */
@RunWith(RobolectricTestRunner::class)
class AdsKitTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    /**
     * Maps every AdFormat to its lowercased name, for example BANNER to "banner". Each
     * AdMobManager here is built with this map.
     */
    private val units = AdFormat.entries.associateWith { it.name.lowercase() }

    /**
     * Runs what is due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock forward by duration and runs whatever falls due on the way.
     * The interval and expiry rules in rules() are crossed this way.
     */
    private fun later(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** A manager that the caller has made FREE and whose consent is updated. */
    private fun consented(manager: AdMobManager = AdMobManager(activity, units)): AdMobManager {
        // Eligibility is set before consent is asked for. The answer arrives through the callback
        // and is read after idle().
        manager.setEligibility(Eligibility.FREE)
        var ready: Boolean? = null
        manager.updateConsent(activity) { ready = it }
        idle()
        // Every test built on this helper starts with consent granted. A false or missing answer
        // fails here.
        assertEquals(true, ready)
        return manager
    }

    /**
     * True only when the load reaches READY once the looper is drained. A refused load and a
     * failed one both read as false.
     */
    private fun AdMobManager.loaded(format: AdFormat): Boolean {
        load(format, activity)
        idle()
        return status(format) == AdStatus.READY
    }

    @Test fun loadAndShowEachFormat() {
        val manager = consented()
        val slot = FrameLayout(activity)
        manager.load(AdFormat.BANNER, activity, slot)
        idle()
        assertEquals(AdStatus.READY, manager.status(AdFormat.BANNER))
        assertTrue(slot.getChildAt(0) is AdView)
        // A later automatic refresh that fails takes the banner out of its slot.
        (slot.getChildAt(0) as AdView).adListener.onAdFailedToLoad(LoadAdError())
        // The failure both empties the slot and marks the banner UNAVAILABLE.
        assertEquals(0, slot.childCount)
        assertEquals(AdStatus.UNAVAILABLE, manager.status(AdFormat.BANNER))
        for (format in listOf(AdFormat.INTERSTITIAL, AdFormat.APP_OPEN, AdFormat.REWARDED)) {
            assertTrue(manager.loaded(format))
            var finished: Boolean? = null
            assertTrue(manager.show(format, activity) { finished = it })
            // The manager is still full screen right after show returns, because the ad's end
            // comes through the looper. idle() then delivers finished = true, clears isFullScreen
            // and returns the format to IDLE.
            assertTrue(manager.isFullScreen)
            idle()
            assertEquals(true, finished)
            assertFalse(manager.isFullScreen)
            assertEquals(AdStatus.IDLE, manager.status(format))
        }
        // Once consent has been updated, the manager reports that privacy options must be offered.
        assertTrue(manager.privacyOptionsRequired)
    }

    @Test fun rules() {
        // No load before consent, nor outside FREE eligibility.
        val fresh = AdMobManager(activity, units)
        fresh.setEligibility(Eligibility.FREE)
        // FREE alone is not enough: without updateConsent the load never reaches READY.
        assertFalse(fresh.loaded(AdFormat.INTERSTITIAL))
        val manager = consented()
        manager.setEligibility(Eligibility.VIP)
        // Consent alone is not enough either: VIP eligibility refuses the load.
        assertFalse(manager.loaded(AdFormat.INTERSTITIAL))
        manager.setEligibility(Eligibility.FREE)
        // A rewarded show without a callback is refused.
        assertTrue(manager.loaded(AdFormat.REWARDED))
        // The rewarded ad stays loaded, but show without a callback returns false.
        assertFalse(manager.show(AdFormat.REWARDED, activity))
        // Interstitial: 15 minutes between shows.
        assertTrue(manager.loaded(AdFormat.INTERSTITIAL))
        assertTrue(manager.show(AdFormat.INTERSTITIAL, activity))
        idle()
        // Right after an interstitial is shown, a new load does not reach READY. After later(15
        // minutes) it does.
        assertFalse(manager.loaded(AdFormat.INTERSTITIAL))
        later(Duration.ofMinutes(15))
        assertTrue(manager.loaded(AdFormat.INTERSTITIAL))
        // A cached interstitial expires after an hour.
        later(Duration.ofMinutes(60))
        // The interstitial cached at the previous step is now 60 minutes older. show refuses it,
        // and its status falls back to IDLE rather than staying READY.
        assertFalse(manager.show(AdFormat.INTERSTITIAL, activity))
        assertEquals(AdStatus.IDLE, manager.status(AdFormat.INTERSTITIAL))
        // App open: four hours between shows.
        assertTrue(manager.loaded(AdFormat.APP_OPEN))
        assertTrue(manager.show(AdFormat.APP_OPEN, activity))
        idle()
        later(Duration.ofHours(3))
        // Three hours after an app-open show, a load is still refused. One more hour, four in all,
        // and it succeeds.
        assertFalse(manager.loaded(AdFormat.APP_OPEN))
        later(Duration.ofHours(1))
        assertTrue(manager.loaded(AdFormat.APP_OPEN))
    }

    @Test fun regionalRouting() {
        val google = GoogleProvider(consented())
        // The first provider serves MAINLAND_CHINA and the second serves every other region. The
        // resolver lambda answers MAINLAND_CHINA at once.
        val ads = RegionalAds(UnavailableProvider(), google, { done -> done(AdRegion.MAINLAND_CHINA) })
        ads.setEligibility(Eligibility.FREE)
        ads.refreshRegion()
        assertEquals(AdNetwork.TENCENT, ads.network)
        ads.load(AdFormat.INTERSTITIAL, activity)
        idle()
        // Under TENCENT the load ends UNAVAILABLE, and the Google provider stays IDLE, so the load
        // never reached it.
        assertEquals(AdStatus.UNAVAILABLE, ads.status(AdFormat.INTERSTITIAL))
        assertEquals(AdStatus.IDLE, google.status(AdFormat.INTERSTITIAL))
        ads.setRegion(AdRegion.OTHER)
        assertEquals(AdNetwork.GOOGLE, ads.network)
        ads.load(AdFormat.INTERSTITIAL, activity)
        idle()
        assertEquals(AdStatus.READY, ads.status(AdFormat.INTERSTITIAL))
        // A region change while the interstitial shows waits for its end.
        var finished: Boolean? = null
        assertTrue(ads.show(AdFormat.INTERSTITIAL, activity) { finished = it })
        ads.setRegion(AdRegion.MAINLAND_CHINA)
        // The new region is held while the show runs. It is applied, and the network switched with
        // it, when finished arrives.
        assertEquals(AdRegion.OTHER, ads.region)
        idle()
        assertEquals(true, finished)
        assertEquals(AdRegion.MAINLAND_CHINA, ads.region)
        assertEquals(AdNetwork.TENCENT, ads.network)
    }

    @Test fun httpRegionResolver() {
        val feeds = Files.createTempDirectory("region")
        Files.writeString(feeds.resolve("cn.json"), """{"countryCode":"cn"}""")
        Files.writeString(feeds.resolve("fr.json"), """{"countryCode":"FR"}""")
        Files.writeString(feeds.resolve("bad.json"), "not json")
        UpdateFeedServer.serve(feeds)
        val answers = mutableMapOf<String, AdRegion>()
        // The country code is matched without regard to case, so "cn" gives MAINLAND_CHINA. An
        // unparseable body and a missing file both give UNKNOWN.
        for (name in listOf("cn", "fr", "bad", "missing")) {
            HttpRegionResolver("https://vendor.example/android-updates/$name.json").resolve { answers[name] = it }
            // Polls for up to 250 rounds of 20 ms, about 5 seconds per feed. Each round drains the
            // main looper so that an answer posted there is delivered.
            for (i in 0 until 250) {
                if (name in answers) break
                Thread.sleep(20)
                idle()
            }
        }
        assertEquals(mapOf("cn" to AdRegion.MAINLAND_CHINA, "fr" to AdRegion.OTHER,
            "bad" to AdRegion.UNKNOWN, "missing" to AdRegion.UNKNOWN), answers)
        // A plain http address makes the constructor throw, so runCatching yields null.
        assertNull(runCatching { HttpRegionResolver("http://vendor.example/region") }.getOrNull())
    }

    /**
     * The zh-rTW qualifier sets the device language, which AdStrings() with no argument follows,
     * giving the Traditional text. An override map wins for its key, and an unsupported language
     * such as "sv" falls back to English.
     */
    @Test @Config(qualifiers = "zh-rTW") fun adStrings() {
        assertEquals("バナー広告", AdStrings("ja").text(AdStrings.Key.BANNER))
        assertEquals("橫幅廣告", AdStrings().text(AdStrings.Key.BANNER))
        assertEquals("横幅", AdStrings("zh-Hans", mapOf(AdStrings.Key.BANNER to "横幅")).text(AdStrings.Key.BANNER))
        assertEquals("Banner", AdStrings("sv").text(AdStrings.Key.BANNER))
    }
}
