/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects at once and answers every query from {@link StandInStore}, after a post to the main
 * looper, as the real client answers on the main thread.
 */
public final class BillingClient {
  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  private static void post(Runnable action) {
    new Handler(Looper.getMainLooper()).post(action);
  }

  private static BillingResult result(int code) {
    return new BillingResult(code, "");
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener state) {
    post(() -> {
      ready = true;
      state.onBillingSetupFinished(result(BillingResponseCode.OK));
    });
  }

  public void endConnection() {
    ready = false;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener response) {
    List<Purchase> found = new ArrayList<>();
    // Each purchase's type comes from the products added to StandInStore, so a purchase whose
    // product was never added is never returned, unlike the real client, which lists what the user
    // owns without needing product details.
    for (Purchase purchase : StandInStore.purchases)
      for (String id : purchase.getProducts())
        if (params.productType.equals(StandInStore.type(id)) && !found.contains(purchase)) found.add(purchase);
    post(() -> response.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener response) {
    List<ProductDetails> found = new ArrayList<>();
    List<String> unfetched = new ArrayList<>();
    for (QueryProductDetailsParams.Product wanted : params.products) {
      ProductDetails detail = StandInStore.product(wanted.productId);
      if (detail != null && detail.productType.equals(wanted.productType)) found.add(detail);
      else unfetched.add(wanted.productId);
    }
    post(() -> response.onProductDetailsResponse(result(BillingResponseCode.OK),
        new QueryProductDetailsResult(found, unfetched)));
  }

  /** The flow ends cancelled, unless a test's own call has given the purchase it completes with. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // The params are ignored, so whatever product was asked for, the flow completes with the
    // purchase set by completeNextFlowWith.
    Purchase bought = StandInStore.nextFlow;
    StandInStore.nextFlow = null;
    post(() -> {
      if (bought == null) {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
      } else {
        StandInStore.purchases.add(bought);
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(bought));
      }
    });
    return result(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener response) {
    int code = BillingResponseCode.ITEM_NOT_OWNED;
    for (Purchase purchase : StandInStore.purchases)
      if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
        purchase.acknowledged = true;
        code = BillingResponseCode.OK;
      }
    int answer = code;
    post(() -> response.onAcknowledgePurchaseResponse(result(answer)));
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener value) {
      listener = value;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    /**
     * No check here, unlike the real builder, which throws when no listener is set or pending
     * purchases are not enabled.
     */
    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private BillingResponseCode() {}
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    private ProductType() {}
  }
}
