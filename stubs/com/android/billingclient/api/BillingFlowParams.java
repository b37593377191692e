/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  private BillingFlowParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setProductDetailsParamsList(List<ProductDetailsParams> value) {
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams();
    }
  }

  public static final class ProductDetailsParams {
    private ProductDetailsParams() {}

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      public Builder setProductDetails(ProductDetails value) {
        return this;
      }

      public Builder setOfferToken(String value) {
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams();
      }
    }
  }
}
