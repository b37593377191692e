/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
  private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

  private MobileAds() {}

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    StandIn.post(listener::onInitializationComplete);
  }

  public static RequestConfiguration getRequestConfiguration() {
    return configuration;
  }

  public static void setRequestConfiguration(RequestConfiguration value) {
    configuration = value;
  }
}
