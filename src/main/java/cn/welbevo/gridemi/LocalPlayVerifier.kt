/*
 * Checks a purchase locally: the JSON payload must match the evidence's package, token and single
 * product, and its signature must verify against the RSA public key. Any failed check or thrown
 * exception yields Unavailable, success yields Verified with the evidence's product ids, and
 * complete is called once, synchronously.
 */
package cn.welbevo.gridemi

import cn.welbevo.vippurchase.PurchaseEvidence
import cn.welbevo.vippurchase.PurchaseVerifier
import cn.welbevo.vippurchase.Verification

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.json.JSONObject

class LocalPlayVerifier(private val publicKey: String) : PurchaseVerifier {
    override fun verify(evidence: PurchaseEvidence, complete: (Verification) -> Unit) {
        val valid = try {
            // Length bounds reject empty or oversized inputs before any parsing or decoding.
            require(publicKey.length in 1..8192)
            require(evidence.originalJson.length in 1..65536)
            require(evidence.signature.length in 1..8192)
            val payload = JSONObject(evidence.originalJson)
            // Falls back to the token key when purchaseToken is absent.
            val token = payload.optString("purchaseToken", payload.optString("token"))
            require(payload.optString("packageName") == evidence.packageName && token == evidence.token)
            val productId = payload.optString("productId")
            require(productId.isNotEmpty() && evidence.productIds == setOf(productId))

            val decoder = Base64.getDecoder()
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(decoder.decode(publicKey)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // The signature covers the exact UTF-8 bytes of the raw JSON, not the parsed
                // object.
                update(evidence.originalJson.toByteArray(Charsets.UTF_8))
                verify(decoder.decode(evidence.signature))
            }
        } catch (e: Exception) { false }
        complete(if (valid) Verification.Verified(evidence.productIds) else Verification.Unavailable)
    }
}
