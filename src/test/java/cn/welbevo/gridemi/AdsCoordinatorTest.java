/*
 * Checks AdsCoordinator's banner on a plain activity. After attach and onResume, its container
 * stays INVISIBLE until ads are allowed and the "ageScreened" preference is set; it then holds an
 * AdView and turns VISIBLE. The celebration hides the banner, and a pause and resume brings it
 * back. Disallowing empties it, and close() detaches it.
 */
package cn.welbevo.gridemi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The banner's rules: shown only once allowed, age-screened and loaded; hidden during the celebration. */
@RunWith(RobolectricTestRunner.class)
public class AdsCoordinatorTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AdsCoordinator ads = new AdsCoordinator(activity);
    final FrameLayout root = new FrameLayout(activity);

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the looper first, because the coordinator's visibility changes are posted.
     */
    int shown() {
        idle();
        return ads.getBannerContainer().getVisibility();
    }

    @Test public void bannerRules() {
        ads.attach(root);
        ads.onResume();
        assertEquals(View.INVISIBLE, shown());
        // Allowed, but not age-screened: nothing is loaded.
        ads.setAllowed(true);
        assertEquals(View.INVISIBLE, shown());
        assertEquals(0, ads.getBannerContainer().getChildCount());
        activity.getSharedPreferences("settings", 0).edit().putBoolean("ageScreened", true).commit();
        // setAllowed is called again after the flag is written, so the coordinator resolves once
        // more and now loads the banner.
        ads.setAllowed(true);
        assertEquals(View.VISIBLE, shown());
        assertTrue(ads.getBannerContainer().getChildAt(0) instanceof AdView);
        ads.setCelebrationVisible(true);
        assertEquals(View.INVISIBLE, shown());
        ads.setCelebrationVisible(false);
        assertEquals(View.VISIBLE, shown());
        // Back from the background, it is resolved and loaded again.
        ads.onPause();
        ads.onResume();
        assertEquals(View.VISIBLE, shown());
        ads.setAllowed(false);
        assertEquals(View.INVISIBLE, shown());
        assertEquals(0, ads.getBannerContainer().getChildCount());
        ads.close();
        // close() takes the container out of root.
        idle();
        assertNull(ads.getBannerContainer().getParent());
    }
}
