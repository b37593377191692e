/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads;

public final class RequestConfiguration {
  public static final String MAX_AD_CONTENT_RATING_G = "G";

  private final AgeRestrictedTreatment ageRestrictedTreatment;
  private final String maxAdContentRating;

  private RequestConfiguration(AgeRestrictedTreatment treatment, String rating) {
    ageRestrictedTreatment = treatment;
    maxAdContentRating = rating;
  }

  public Builder toBuilder() {
    return new Builder().setAgeRestrictedTreatment(ageRestrictedTreatment).setMaxAdContentRating(maxAdContentRating);
  }

  public static final class Builder {
    private AgeRestrictedTreatment ageRestrictedTreatment = AgeRestrictedTreatment.UNSPECIFIED;
    private String maxAdContentRating = "";

    public Builder setAgeRestrictedTreatment(AgeRestrictedTreatment value) {
      ageRestrictedTreatment = value;
      return this;
    }

    public Builder setMaxAdContentRating(String value) {
      maxAdContentRating = value;
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration(ageRestrictedTreatment, maxAdContentRating);
    }
  }
}
