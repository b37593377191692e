/* Stand-in for Google's User Messaging Platform, which no registry here serves: only what adskit's
 * AdMobManager calls. Consent updates succeed and every form completes with no error; README.md names it. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.StandIn;

public final class UserMessagingPlatform {
  private static final ConsentInformation information = new ConsentInformation();

  private UserMessagingPlatform() {}

  public static ConsentInformation getConsentInformation(Context context) {
    return information;
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
    StandIn.post(() -> listener.onConsentFormDismissed(null));
  }

  public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
    StandIn.post(() -> listener.onConsentFormDismissed(null));
  }
}
