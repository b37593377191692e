/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read from its signed JSON: productId (or a productIds array), purchaseToken,
 * purchaseState (one of {@link PurchaseState}) and acknowledged.
 */
public final class Purchase {
  private final String originalJson;
  private final String signature;
  private final List<String> products = new ArrayList<>();
  private final String purchaseToken;
  private final int purchaseState;
  boolean acknowledged;

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    JSONObject json = new JSONObject(originalJson);
    JSONArray ids = json.optJSONArray("productIds");
    if (ids != null) for (int i = 0; i < ids.length(); i++) products.add(ids.getString(i));
    else if (json.has("productId")) products.add(json.getString("productId"));
    purchaseToken = json.optString("purchaseToken", json.optString("token"));
    purchaseState = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    acknowledged = json.optBoolean("acknowledged");
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public List<String> getProducts() {
    return products;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }

  public static final class PurchaseState {
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {}
  }
}
