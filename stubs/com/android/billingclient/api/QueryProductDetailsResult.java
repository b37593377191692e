/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetailsList;
  private final List<String> unfetchedProductList;

  QueryProductDetailsResult(List<ProductDetails> found, List<String> unfetched) {
    productDetailsList = found;
    unfetchedProductList = unfetched;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetailsList;
  }

  /** The ids of the products that the store does not hold. */
  public List<String> getUnfetchedProductList() {
    return unfetchedProductList;
  }
}
