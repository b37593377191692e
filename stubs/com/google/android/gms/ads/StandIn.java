/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** What the stand-in ads share: results come after a post to the main looper, as the SDK's do. */
public final class StandIn {
  private StandIn() {}

  public static void post(Runnable action) {
    new Handler(Looper.getMainLooper()).post(action);
  }

  /** What the full-screen formats share: the callback that hears of their presentation. */
  public abstract static class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
      return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback value) {
      fullScreenContentCallback = value;
    }
  }

  /** A full-screen ad shows, then (posted) earns its reward if it has one, then is dismissed. */
  public static void present(FullScreenContentCallback callback, Runnable reward) {
    if (callback != null) callback.onAdShowedFullScreenContent();
    post(() -> {
      if (reward != null) reward.run();
      if (callback != null) callback.onAdDismissedFullScreenContent();
    });
  }
}
