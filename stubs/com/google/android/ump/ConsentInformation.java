/* Stand-in for Google's User Messaging Platform, which no registry here serves: only what adskit's
 * AdMobManager calls. Consent updates succeed and every form completes with no error; README.md names it. */
package com.google.android.ump;

import android.app.Activity;

import com.google.android.gms.ads.StandIn;

/** Once updated, ads may be requested and privacy options are REQUIRED, as where consent rules apply. */
public final class ConsentInformation {
  private boolean updated;

  ConsentInformation() {}

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
      OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
    StandIn.post(() -> {
      updated = true;
      success.onConsentInfoUpdateSuccess();
    });
  }

  public boolean canRequestAds() {
    return updated;
  }

  public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
    return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
  }

  public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

  public interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  public interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }
}
