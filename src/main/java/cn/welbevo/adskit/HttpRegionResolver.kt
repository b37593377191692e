/*
 * Resolves the ad region by fetching a JSON body over HTTPS on a shared two-thread pool and
 * reading its countryCode field. Every outcome reaches the callback through a post to the main
 * looper. A non-2xx status, an oversized body, a parse error or any exception gives UNKNOWN.
 */
package cn.welbevo.adskit

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 通过 HTTPS JSON 端点判定区域。
 * 失败结果解析为 [AdRegion.UNKNOWN]。
 */
class HttpRegionResolver(private val endpoint: String) {
    init {
        // Construction fails for a malformed or non-https endpoint.
        require(URL(endpoint).protocol.equals("https", ignoreCase = true))
    }

    fun resolve(done: (AdRegion) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            val result = try {
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    // Redirects are not followed, so a 3xx answer falls into the non-2xx branch
                    // and yields UNKNOWN.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "application/json")
                    // return@execute ends the task here, and the finally block still disconnects.
                    if (connection.responseCode !in 200..299) return@execute deliver(handler, done, AdRegion.UNKNOWN)
                    // 最多读取 4097 字节,超过 4096 视为无效响应
                    val body = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(1024)
                        while (output.size() <= 4096) {
                            // Each read is capped at the bytes left up to 4097. For example, after
                            // 4000 bytes the cap is 97, and reaching 4097 ends the loop without
                            // reading further.
                            val count = input.read(buffer, 0, minOf(buffer.size, 4097 - output.size()))
                            if (count <= 0) break
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                    if (body.size > 4096) AdRegion.UNKNOWN
                    else regionForCountry(JSONObject(String(body)).optString("countryCode"))
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                AdRegion.UNKNOWN
            }
            deliver(handler, done, result)
        }
    }

    private fun deliver(
        handler: Handler,
        done: (AdRegion) -> Unit,
        result: AdRegion,
    ) {
        handler.post { done(result) }
    }

    companion object {
        private val executor = Executors.newFixedThreadPool(2)

        /**
         * Trims and upper-cases the code, then requires it to be an ISO country code. Null, blank
         * or unknown codes give UNKNOWN; " cn " maps to MAINLAND_CHINA and "US" to OTHER.
         */
        fun regionForCountry(country: String?): AdRegion {
            val normalized = country?.trim()?.uppercase(Locale.ROOT)
                ?.takeIf { it in Locale.getISOCountries() }
                ?: return AdRegion.UNKNOWN
            return if (normalized == "CN") AdRegion.MAINLAND_CHINA else AdRegion.OTHER
        }
    }
}
