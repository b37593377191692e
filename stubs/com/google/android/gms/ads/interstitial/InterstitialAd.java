/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;

public class InterstitialAd extends StandIn.FullScreenAd {
  public static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback callback) {
    StandIn.post(() -> callback.onAdLoaded(new InterstitialAd()));
  }

  public void show(Activity activity) {
    StandIn.present(getFullScreenContentCallback(), null);
  }
}
