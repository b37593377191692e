/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
  final List<Product> products;

  private QueryProductDetailsParams(List<Product> products) {
    this.products = products;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private List<Product> products;

    public Builder setProductList(List<Product> value) {
      products = value;
      return this;
    }

    public QueryProductDetailsParams build() {
      return new QueryProductDetailsParams(products);
    }
  }

  public static final class Product {
    final String productId;
    final String productType;

    private Product(String productId, String productType) {
      this.productId = productId;
      this.productType = productType;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private String productId;
      private String productType;

      public Builder setProductId(String value) {
        productId = value;
        return this;
      }

      public Builder setProductType(String value) {
        productType = value;
        return this;
      }

      public Product build() {
        return new Product(productId, productType);
      }
    }
  }
}
