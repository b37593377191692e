/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

public final class BillingResult {
  private final int responseCode;
  private final String debugMessage;

  BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getDebugMessage() {
    return debugMessage;
  }
}
