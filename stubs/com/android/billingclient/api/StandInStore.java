/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The store that the stand-in client answers from. It holds no product and no purchase, and every
 * billing flow ends cancelled, unless a test's own call puts them there.
 */
public final class StandInStore {
  static final List<ProductDetails> products = new ArrayList<>();
  static final List<Purchase> purchases = new ArrayList<>();
  static Purchase nextFlow;

  private StandInStore() {}

  public static void clear() {
    products.clear();
    purchases.clear();
    nextFlow = null;
  }

  public static void addProduct(ProductDetails product) {
    products.add(product);
  }

  public static void addPurchase(Purchase purchase) {
    purchases.add(purchase);
  }

  /** The next billing flow completes with this purchase instead of being cancelled. */
  public static void completeNextFlowWith(Purchase purchase) {
    nextFlow = purchase;
  }

  static ProductDetails product(String id) {
    for (ProductDetails product : products) if (product.getProductId().equals(id)) return product;
    return null;
  }

  static String type(String id) {
    ProductDetails product = product(id);
    return product == null ? null : product.productType;
  }
}
