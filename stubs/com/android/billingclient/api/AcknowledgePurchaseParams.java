/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
  final String purchaseToken;

  private AcknowledgePurchaseParams(String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private String purchaseToken;

    public Builder setPurchaseToken(String value) {
      purchaseToken = value;
      return this;
    }

    public AcknowledgePurchaseParams build() {
      return new AcknowledgePurchaseParams(purchaseToken);
    }
  }
}
