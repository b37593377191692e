/*
 * Wraps the Play Billing client to load product offers, launch purchases and work out an
 * entitlement from owned purchases that an external verifier confirms. refresh connects through
 * connect, queries purchases once per product type, then hands them to verifyPurchases.
 * verifyPurchases resolves the entitlement through EntitlementPolicy and acknowledges purchases
 * that were verified but not yet acknowledged. loadProducts runs its own path that fills details
 * and offers, and purchase needs both. Public calls must run on the main thread, generation
 * counters make stale callbacks drop out, and onChange fires after each visible state change.
 */
package cn.welbevo.vippurchase.google

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.welbevo.vippurchase.Entitlement
import cn.welbevo.vippurchase.EntitlementPolicy
import cn.welbevo.vippurchase.Offer
import cn.welbevo.vippurchase.PricePhase
import cn.welbevo.vippurchase.Product
import cn.welbevo.vippurchase.ProductType
import cn.welbevo.vippurchase.PurchaseError
import cn.welbevo.vippurchase.PurchaseEvidence
import cn.welbevo.vippurchase.PurchaseVerifier
import cn.welbevo.vippurchase.Resolution
import cn.welbevo.vippurchase.Verification
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class PlayPurchases(context: Context, products: Set<Product>, private val verifier: PurchaseVerifier,
    private val onChange: () -> Unit = {}) {
    private val app = context.applicationContext
    // Products are keyed by id, so two distinct Product values that share an id collapse into one
    // entry here.
    private val main = Handler(Looper.getMainLooper()); private val products = products.associateBy { it.id }
    // Fails when the set is empty or ids repeat: two products with id "vip" give a map of size 1
    // against a set of size 2, so require throws IllegalArgumentException.
    init { require(products.isNotEmpty() && this.products.size == products.size) }
    // Every purchase update from the client goes to onPurchasesUpdated, and pending one-time
    // purchases are allowed.
    private val client = BillingClient.newBuilder(app).setListener { r, p -> onPurchasesUpdated(r, p) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build()
    // Callers queued while a connection attempt is in flight; each is called once with the setup
    // outcome, then removed.
    private val waiting = mutableListOf<(Boolean) -> Unit>()
    // generation invalidates refresh callbacks, productGeneration invalidates loadProducts
    // callbacks, and connectionAttempt invalidates connect timeouts and listeners.
    private var connecting = false; private var closed = false; private var generation = 0L; private var productGeneration = 0L
    private var connectionAttempt = 0L
    // Details are keyed by product id so purchase can find the ProductDetails behind an Offer.
    private var details: Map<String, ProductDetails> = emptyMap(); var offers: List<Offer> = emptyList(); private set
    var entitlement: Entitlement = Entitlement(); private set; var lastError: String? = null; private set
    var lastErrorCode: PurchaseError? = null; private set
    fun start() { requireMain(); refresh() }
    fun refresh() {
        requireMain()
        if (closed) return
        // Raising generation makes live() fail for callbacks from any earlier refresh, so only the
        // newest request may write entitlement.
        val request = ++generation
        // The timeout posted below acts only while the resolution is still CHECKING, so a finished
        // verification is never overwritten.
        entitlement = Entitlement()
        lastError = null
        lastErrorCode = null
        notifyChange()
        // Give up if verification is still pending after the timeout
        main.postDelayed({ if (live(request) && entitlement.resolution == Resolution.CHECKING) { generation++; unavailable("Purchase verification timed out", PurchaseError.VERIFICATION_UNAVAILABLE) } }, 30_000)
        connect { ok ->
            if (!live(request)) return@connect
            if (!ok) return@connect unavailable("Play billing unavailable", PurchaseError.BILLING_UNAVAILABLE)
            // One purchase query per distinct product type; with INAPP and SUBSCRIPTION products,
            // remaining starts at 2 and the second callback starts verification.
            val types = products.values.map { it.type }.toSet(); var remaining = types.size
            val purchases = mutableListOf<Pair<ProductType, Purchase>>(); var failed = false
            types.forEach { type ->
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(playType(type)).build()) { result, found ->
                    if (!live(request)) return@queryPurchasesAsync
                    // A failure for any one type fails the whole refresh, even when the other
                    // types returned purchases.
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) failed = true
                    else purchases += found.map { type to it }
                    if (--remaining == 0) {
                        if (failed) unavailable("Purchase query failed", PurchaseError.PURCHASE_QUERY_FAILED)
                        else verifyPurchases(request, purchases)
                    }
                }
            }
        }
    }
    fun loadProducts() {
        requireMain()
        if (closed) return
        // Starting a new load makes results from earlier loads drop out, because their request no
        // longer equals productGeneration.
        val request = ++productGeneration
        offers = emptyList()
        details = emptyMap()
        notifyChange()
        // Set once results or a connection failure arrive, so the timeout below does not report an
        // error after the fact.
        var loaded = false
        // On timeout productGeneration is raised as well, so details that come back late are
        // discarded instead of published.
        main.postDelayed({ if (!closed && request == productGeneration && !loaded) { productGeneration++; lastError = "Product query timed out"; lastErrorCode = PurchaseError.PRODUCTS_UNAVAILABLE; notifyChange() } }, 30_000)
        connect { ok ->
            if (closed || request != productGeneration) return@connect
            if (!ok) {
                loaded = true
                lastError = "Play billing unavailable"
                lastErrorCode = PurchaseError.BILLING_UNAVAILABLE
                notifyChange()
                return@connect
            }
            // Products are grouped by type because each details query takes a single product type.
            val params = products.values.groupBy { it.type }
            var remaining = params.size; val loadedDetails = mutableListOf<ProductDetails>(); var failed = false
            params.values.forEach { typed ->
                val query = QueryProductDetailsParams.newBuilder().setProductList(typed.map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it.id).setProductType(playType(it.type)).build()
                }).build()
                client.queryProductDetailsAsync(query) { result, found ->
                    if (closed || request != productGeneration) return@queryProductDetailsAsync
                    // Unfetched products mark the load as failed, but any details that did come
                    // back are still kept and offered.
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) failed = true
                    else if (found.unfetchedProductList.isNotEmpty()) failed = true
                    loadedDetails += found.productDetailsList
                    if (--remaining == 0) {
                        loaded = true; details = loadedDetails.associateBy { it.productId }
                        // mapOffers drops details for ids not in the configured products.
                        offers = loadedDetails.flatMap(::mapOffers)
                        lastError = if (failed) "Some products could not be loaded" else null
                        lastErrorCode = if (failed) PurchaseError.PRODUCTS_UNAVAILABLE else null
                        notifyChange()
                    }
                }
            }
        }
    }
    // Returns true only when the billing flow was launched; the outcome of the purchase arrives
    // later through onPurchasesUpdated. The offer must come from the current offers list, so it
    // fails after a new loadProducts, close or disconnect.
    fun purchase(activity: Activity, offer: Offer): Boolean {
        requireMain()
        if (closed || !client.isReady || activity.isFinishing || activity.isDestroyed || offer !in offers) return false
        val detail = details[offer.product.id] ?: return false
        val param = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail)
        // Without a token the flow is launched for the product alone; one-time offers carry null
        // when their token is blank.
        offer.offerToken?.let { param.setOfferToken(it) }
        // Both runtime and linkage errors from launching are reported as billing unavailable
        // rather than thrown to the caller.
        val result = try {
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(param.build())).build())
        } catch (_: RuntimeException) {
            lastError = "Play billing unavailable"
            lastErrorCode = PurchaseError.BILLING_UNAVAILABLE
            notifyChange(); return false
        } catch (_: LinkageError) {
            lastError = "Play billing unavailable"
            lastErrorCode = PurchaseError.BILLING_UNAVAILABLE
            notifyChange(); return false
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            lastError = result.debugMessage
            lastErrorCode = PurchaseError.PURCHASE_FAILED
            notifyChange()
            return false
        }
        return true
    }
    // Success or already-owned triggers a full refresh, so the entitlement is rebuilt from a fresh
    // query and verification; a user cancel leaves state untouched.
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (closed) return
        if (result.responseCode == BillingClient.BillingResponseCode.OK ||
            result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) refresh()
        else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            lastError = result.debugMessage
            lastErrorCode = PurchaseError.PURCHASE_FAILED
            notifyChange()
        }
    }
    // Idempotent; raising every counter makes all pending callbacks and timeouts no-ops, and
    // waiting callers are dropped without being called.
    fun close() {
        requireMain()
        if (closed) return
        closed = true
        generation++; productGeneration++; connectionAttempt++
        waiting.clear(); details = emptyMap(); offers = emptyList()
        entitlement = EntitlementPolicy.unavailable()
        client.endConnection()
        notifyChange()
    }
    private fun verifyPurchases(request: Long, found: List<Pair<ProductType, Purchase>>) {
        // Keeps a purchase only if at least one of its ids is a configured product of the type
        // that was queried; a purchase from the INAPP query holding only a subscription id is
        // dropped.
        val matched = found.filter { (type, purchase) -> purchase.products.isNotEmpty() && purchase.products.any { products[it]?.type == type } }
        // Pending purchases grant nothing but are passed to EntitlementPolicy as a flag.
        val pending = matched.any { it.second.purchaseState == Purchase.PurchaseState.PENDING }
        val owned = matched.filter { it.second.purchaseState == Purchase.PurchaseState.PURCHASED }
        // With nothing owned, resolution happens at once without calling the verifier.
        if (owned.isEmpty()) { entitlement = EntitlementPolicy.resolve(products.keys, emptyList(), pending); notifyChange(); return }
        // Counts verifier answers still outstanding; the entitlement is set only when it reaches
        // zero.
        var remaining = owned.size; var failed = false
        val active = mutableListOf<Set<String>>()
        val toAcknowledge = mutableListOf<Purchase>()
        owned.forEach { (type, purchase) ->
            val ids = purchase.products.filter { products[it]?.type == type }.toSet()
            val evidence = PurchaseEvidence(ids, type, purchase.purchaseToken, app.packageName,
                purchase.originalJson, purchase.signature)
            // Each purchase is counted once, whether the verifier answers or throws
            var delivered = false
            // A synchronous throw from verify counts that purchase as failed; if it was the last
            // outstanding one, the entitlement becomes unavailable straight away.
            try {
                // The answer is posted to the main thread, so the shared counters are only touched
                // there whatever thread the verifier uses.
                verifier.verify(evidence) { verification -> main.post {
                    if (!live(request) || delivered) return@post
                    delivered = true
                    when (verification) {
                        is Verification.Verified -> { val granted = verification.activeProductIds.intersect(ids)
                            active += granted
                            if (granted.isNotEmpty() && !purchase.isAcknowledged) toAcknowledge += purchase }
                        Verification.Unavailable -> failed = true
                    }
                    if (--remaining == 0) {
                        // A single Unavailable answer makes the whole entitlement unavailable,
                        // even when other purchases verified.
                        entitlement = if (failed) EntitlementPolicy.unavailable(pending) else EntitlementPolicy.resolve(products.keys, active, pending)
                        if (failed) {
                            lastError = "Verification unavailable"
                            lastErrorCode = PurchaseError.VERIFICATION_UNAVAILABLE
                        }
                        notifyChange()
                        // Acknowledgement happens only after every purchase verified and the
                        // request is still current.
                        if (!failed && live(request)) toAcknowledge.forEach(::acknowledge)
                    }
                } }
            } catch (_: Exception) { if (!delivered) { delivered = true; failed = true; remaining-- }; if (remaining == 0 && live(request)) { entitlement = EntitlementPolicy.unavailable(pending); lastError = "Verification unavailable"; lastErrorCode = PurchaseError.VERIFICATION_UNAVAILABLE; notifyChange() } }
        }
    }
    // A failed acknowledgement only sets an error; the purchase stays unacknowledged, so the next
    // refresh tries again.
    private fun acknowledge(purchase: Purchase) = client.acknowledgePurchase(
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result ->
        if (!closed && result.responseCode != BillingClient.BillingResponseCode.OK) {
            lastError = "Acknowledgement failed; refresh to retry"; lastErrorCode = PurchaseError.ACKNOWLEDGEMENT_FAILED; notifyChange()
        }
    }
    // Subscriptions yield one Offer per offer detail with all their pricing phases; one-time
    // products yield at most one Offer with a single phase that has no billing period and a cycle
    // count of 0.
    private fun mapOffers(detail: ProductDetails): List<Offer> {
        val product = products[detail.productId] ?: return emptyList()
        return if (product.type == ProductType.SUBSCRIPTION) detail.subscriptionOfferDetails.orEmpty().map { offer ->
            Offer(product, detail.title, detail.description, offer.basePlanId, offer.offerId, offer.offerToken,
                offer.pricingPhases.pricingPhaseList.map { PricePhase(it.formattedPrice, it.billingPeriod, it.billingCycleCount) })
        } else listOfNotNull(detail.oneTimePurchaseOfferDetails?.let {
            Offer(product, detail.title, detail.description, null, null, it.offerToken?.takeIf(String::isNotBlank),
                listOf(PricePhase(it.formattedPrice, null, 0)))
        })
    }
    private fun connect(done: (Boolean) -> Unit) {
        // When the client is already ready, done runs synchronously inside this call.
        if (client.isReady) return done(true)
        waiting += done
        // Only one startConnection is in flight; later callers just join waiting.
        if (!connecting) {
            connecting = true
            val attempt = ++connectionAttempt
            // After 15 seconds every waiter gets false, and raising connectionAttempt makes a late
            // setup result or disconnect from this attempt be ignored.
            main.postDelayed({
                if (connecting && !closed && attempt == connectionAttempt) {
                    connecting = false
                    connectionAttempt++
                    val pending = waiting.toList()
                    waiting.clear(); pending.forEach { it(false) }
                }
            }, 15_000)
            try {
                client.startConnection(object : BillingClientStateListener {
                    // The list is copied and cleared before callbacks run, so a callback that
                    // calls connect again is queued for a fresh attempt.
                    override fun onBillingSetupFinished(result: BillingResult) { if (attempt == connectionAttempt && !closed) { connecting = false; waiting.toList().also { waiting.clear() }.forEach { it(!closed && result.responseCode == BillingClient.BillingResponseCode.OK) } } }
                    // A disconnect invalidates both refresh and product loads, clears offers,
                    // marks billing unavailable and fails any waiters.
                    override fun onBillingServiceDisconnected() { if (attempt == connectionAttempt && !closed) { connecting = false; generation++; productGeneration++; details = emptyMap(); offers = emptyList(); if (!closed) unavailable("Play billing disconnected", PurchaseError.BILLING_UNAVAILABLE); waiting.toList().also { waiting.clear() }.forEach { it(false) } } }
                })
            } catch (_: RuntimeException) {
                // If startConnection throws, waiters fail at once; the posted timeout then finds
                // connecting false and does nothing.
                connecting = false
                waiting.toList().also { waiting.clear() }.forEach { it(false) }
            } catch (_: LinkageError) {
                connecting = false
                waiting.toList().also { waiting.clear() }.forEach { it(false) }
            }
        }
    }
    // Used for connection and query failures; it resets the entitlement to
    // EntitlementPolicy.unavailable() with default arguments.
    private fun unavailable(message: String, error: PurchaseError) { entitlement = EntitlementPolicy.unavailable(); lastError = message; lastErrorCode = error; notifyChange() }
    // Any type other than SUBSCRIPTION is queried as an in-app product.
    private fun playType(type: ProductType) = if (type == ProductType.SUBSCRIPTION) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
    // A request is live only while open and while it is still the newest refresh.
    private fun live(request: Long) = !closed && request == generation
    private fun notifyChange() = onChange()
    // Throws IllegalStateException when called off the main thread.
    private fun requireMain() = check(Looper.myLooper() == Looper.getMainLooper()) { "PlayPurchases must be called on the main thread" }
}
