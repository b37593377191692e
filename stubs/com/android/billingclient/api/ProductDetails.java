/* Stand-in for Google Play Billing: the served client only talks to the Play Store's billing service,
 * which no machine here has. Only what vippurchase's PlayPurchases calls; README.md names it. */
package com.android.billingclient.api;

import java.util.List;

/** A product that a test puts in {@link StandInStore}: a one-time product or a subscription. */
public final class ProductDetails {
  private final String productId;
  final String productType;
  private final String title;
  private final String description;
  private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
  private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

  /**
   * A public constructor lets tests build products directly, while the library hands them out only
   * from queryProductDetailsAsync with offer details that match the product type, a match this
   * stub does not check.
   */
  public ProductDetails(String productId, String productType, String title, String description,
      OneTimePurchaseOfferDetails oneTime, List<SubscriptionOfferDetails> subscription) {
    this.productId = productId;
    this.productType = productType;
    this.title = title;
    this.description = description;
    oneTimePurchaseOfferDetails = oneTime;
    subscriptionOfferDetails = subscription;
  }

  public String getProductId() {
    return productId;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return oneTimePurchaseOfferDetails;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return subscriptionOfferDetails;
  }

  public static final class OneTimePurchaseOfferDetails {
    private final String formattedPrice;
    private final String offerToken;

    public OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
      this.formattedPrice = formattedPrice;
      this.offerToken = offerToken;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getOfferToken() {
      return offerToken;
    }
  }

  public static final class SubscriptionOfferDetails {
    private final String basePlanId;
    private final String offerId;
    private final String offerToken;
    private final PricingPhases pricingPhases;

    public SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, List<PricingPhase> phases) {
      this.basePlanId = basePlanId;
      this.offerId = offerId;
      this.offerToken = offerToken;
      pricingPhases = new PricingPhases(phases);
    }

    public String getBasePlanId() {
      return basePlanId;
    }

    public String getOfferId() {
      return offerId;
    }

    public String getOfferToken() {
      return offerToken;
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> pricingPhaseList;

    PricingPhases(List<PricingPhase> phases) {
      pricingPhaseList = phases;
    }

    public List<PricingPhase> getPricingPhaseList() {
      return pricingPhaseList;
    }
  }

  public static final class PricingPhase {
    private final String formattedPrice;
    private final String billingPeriod;
    private final int billingCycleCount;

    public PricingPhase(String formattedPrice, String billingPeriod, int billingCycleCount) {
      this.formattedPrice = formattedPrice;
      this.billingPeriod = billingPeriod;
      this.billingCycleCount = billingCycleCount;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getBillingPeriod() {
      return billingPeriod;
    }

    public int getBillingCycleCount() {
      return billingCycleCount;
    }
  }
}
