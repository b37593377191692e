/* Stand-in for Google's User Messaging Platform, which no registry here serves: only what adskit's
 * AdMobManager calls. Consent updates succeed and every form completes with no error; README.md names it. */
package com.google.android.ump;

public final class ConsentRequestParameters {
  private ConsentRequestParameters() {}

  public static final class Builder {
    public Builder setTagForUnderAgeOfConsent(boolean value) {
      return this;
    }

    public ConsentRequestParameters build() {
      return new ConsentRequestParameters();
    }
  }
}
