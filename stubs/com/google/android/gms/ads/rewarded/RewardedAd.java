/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandIn;

public class RewardedAd extends StandIn.FullScreenAd {
  public static void load(Context context, String unitId, AdRequest request, RewardedAdLoadCallback callback) {
    StandIn.post(() -> callback.onAdLoaded(new RewardedAd()));
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    StandIn.present(getFullScreenContentCallback(), listener::onUserEarnedReward);
  }
}
