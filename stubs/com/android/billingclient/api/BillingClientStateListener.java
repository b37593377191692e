/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult result);
  void onBillingServiceDisconnected();
}
