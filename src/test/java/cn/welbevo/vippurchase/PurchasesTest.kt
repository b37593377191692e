/*
 * Drives PlayPurchases through StandInStore and LocalPlayVerifier, and calls EntitlementPolicy and
 * VIPPurchaseStrings directly. Each test instance generates an RSA pair. Purchase JSON is signed
 * with SHA1withRSA using the private key, and the verifier receives the base64 public key. Before
 * each test the store is emptied and given the in-app product vip at ¥12. Billing answers arrive
 * through the main looper, so idle() follows each asynchronous call.
 */
package cn.welbevo.vippurchase

import android.app.Activity
import android.os.Looper
import cn.welbevo.gridemi.LocalPlayVerifier
import cn.welbevo.vippurchase.google.PlayPurchases
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** vippurchase from its caller's side, with the billing stand-in (stubs/com/android). */
@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Generated per instance, so a signature from any other pair never verifies.
     */
    private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    /**
     * Carries this activity's package name and token t1, the same values that evidence() passes by
     * default.
     */
    private val json = """{"packageName":"${activity.packageName}","productId":"vip","purchaseToken":"t1","purchaseState":1}"""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Signs the UTF-8 bytes of payload and returns the signature in base64.
     */
    private fun sign(payload: String, key: KeyPair = keys): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA1withRSA").run {
            initSign(key.private)
            update(payload.toByteArray())
            sign()
        })

    private fun verify(evidence: PurchaseEvidence, key: String = publicKey): Verification {
        var answer: Verification? = null
        LocalPlayVerifier(key).verify(evidence) { answer = it }
        // The !! assumes verify answers before it returns. A deferred answer would leave answer
        // null and throw.
        return answer!!
    }

    /**
     * The defaults form a valid purchase, and each localPlayVerifier case overrides one argument.
     */
    private fun evidence(payload: String = json, signature: String = sign(json), token: String = "t1",
        packageName: String = activity.packageName) =
        PurchaseEvidence(setOf("vip"), ProductType.LIFETIME, token, packageName, payload, signature)

    @Before fun emptyStore() {
        StandInStore.clear()
        StandInStore.addProduct(ProductDetails("vip", BillingClient.ProductType.INAPP, "VIP", "No ads",
            ProductDetails.OneTimePurchaseOfferDetails("¥12", ""), null))
    }

    @Test fun playPurchases() {
        val purchases = PlayPurchases(activity, setOf(Product("vip", ProductType.LIFETIME)), LocalPlayVerifier(publicKey))
        purchases.start()
        idle()
        // With nothing owned, the entitlement resolves READY but not VIP.
        assertEquals(Resolution.READY, purchases.entitlement.resolution)
        assertFalse(purchases.entitlement.isVip())
        purchases.loadProducts()
        idle()
        val offer = purchases.offers.single()
        assertEquals("¥12", offer.phases.single().formattedPrice)
        // Unpaid: nobody pays here, so the flow ends cancelled.
        assertTrue(purchases.purchase(activity, offer))
        idle()
        assertFalse(purchases.entitlement.isVip())
        // A purchase that this test's own call completes: verified, VIP, acknowledged.
        val bought = Purchase(json, sign(json))
        // Makes the next purchase flow end with this purchase instead of cancelled.
        StandInStore.completeNextFlowWith(bought)
        assertTrue(purchases.purchase(activity, offer))
        idle()
        assertTrue(purchases.entitlement.isVip())
        assertTrue(bought.isAcknowledged)
        purchases.close()
        // After close, the entitlement is UNAVAILABLE and purchase returns false without starting.
        assertEquals(Resolution.UNAVAILABLE, purchases.entitlement.resolution)
        assertFalse(purchases.purchase(activity, offer))
    }

    @Test fun failedVerificationIsUnavailable() {
        // Owned before start, so start verifies it against a key that did not sign it.
        StandInStore.addPurchase(Purchase(json, sign(json)))
        val other = Base64.getEncoder().encodeToString(
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded)
        val purchases = PlayPurchases(activity, setOf(Product("vip", ProductType.LIFETIME)), LocalPlayVerifier(other))
        purchases.start()
        idle()
        assertEquals(Resolution.UNAVAILABLE, purchases.entitlement.resolution)
        assertEquals(PurchaseError.VERIFICATION_UNAVAILABLE, purchases.lastErrorCode)
    }

    @Test fun entitlementPolicy() {
        // Of the owned set vip and old, only the configured vip comes back active.
        assertEquals(setOf("vip"), EntitlementPolicy.resolve(setOf("vip"), listOf(setOf("vip", "old")), false).activeProducts)
        assertFalse(EntitlementPolicy.resolve(setOf("vip"), emptyList(), true).isVip())
        assertFalse(EntitlementPolicy.unavailable().isVip())
    }

    @Test fun localPlayVerifier() {
        assertEquals(Verification.Verified(setOf("vip")), verify(evidence()))
        // Token and payload agree on t2, but the signature still covers the t1 payload.
        assertEquals(Verification.Unavailable, verify(evidence(payload = json.replace("t1", "t2"), token = "t2")))
        assertEquals(Verification.Unavailable, verify(evidence(packageName = "cn.welbevo.other")))
        // The token no longer matches the t1 inside the signed payload.
        assertEquals(Verification.Unavailable, verify(evidence(token = "t9")))
        // A key string that cannot be used as a key also yields Unavailable.
        assertEquals(Verification.Unavailable, verify(evidence(), key = "bad key"))
    }

    /**
     * The ja qualifier sets the locale that the no-argument constructor follows. sv gives the same
     * text as en, and a map entry overrides the text for its key.
     */
    @Test @Config(qualifiers = "ja") fun vipPurchaseStrings() {
        val key = VIPPurchaseStrings.Key.RESTORE
        assertEquals(VIPPurchaseStrings("en").text(key), VIPPurchaseStrings("sv").text(key))
        assertEquals("Bring back", VIPPurchaseStrings("fr", mapOf(key to "Bring back")).text(key))
        assertEquals(VIPPurchaseStrings("ja").text(key), VIPPurchaseStrings().text(key))
        assertFalse(VIPPurchaseStrings("ja").text(key) == VIPPurchaseStrings("en").text(key))
    }
}
