/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
  private PendingPurchasesParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder enableOneTimeProducts() {
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams();
    }
  }
}
