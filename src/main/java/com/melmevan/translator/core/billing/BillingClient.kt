package com.melmevan.translator.core.billing

import com.melmevan.translator.core.tier.TierManager
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Omise checkout through the backend's billing endpoints. The app only sees the
 * QR/authorize URI returned by the backend.
 */
class BillingClient(private val tiers: TierManager) {

    /**
     * The trailing slash is trimmed so that "$base/billing/..." has exactly one slash.
     */
    private val base = "https://api.translator.example:3001/".trimEnd('/')
    /**
     * The 15-second limit applies to each call, not to a whole authed() exchange. A 401, a refresh
     * and a retry can take up to 45 seconds.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    data class Checkout(val orderId: String, val qrUri: String?, val authorizeUri: String?, val status: String)
    /** Lifetime price surfaced to the paywall. promoEndsAtMillis is null when the
     *  backend sends no (or an unparsable) promo end time. */
    data class Price(val base: Int, val price: Int, val promoActive: Boolean, val promoEndsAtMillis: Long?)

    private suspend fun accessToken(): String = tiers.accessToken.first().orEmpty()

    /** One-shot refresh; stores the new tokens and returns true on success. */
    private suspend fun refresh(): Boolean {
        // With no stored refresh token, this returns false without any network call.
        val refresh = tiers.refreshToken.first() ?: return false
        return runCatching {
            val body = JSONObject().put("refresh_token", refresh).toString().toRequestBody(json)
            val req = Request.Builder().url("$base/auth/refresh").post(body).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching false
                val j = JSONObject(resp.body?.string().orEmpty())
                // A success response without an access token counts as a failed refresh, and the
                // stored tokens stay unchanged.
                val access = j.optString("access_token"); if (access.isBlank()) return@runCatching false
                // When the backend does not rotate the refresh token, the current one is stored
                // again so a later refresh still works.
                val newRefresh = j.optString("refresh_token").ifBlank { refresh }
                tiers.updateTokens(access, newRefresh)
                true
            }
        }.getOrDefault(false)
    }

    /** Run an authed request; on 401 refresh the access token once and retry. */
    private suspend fun authed(build: (String) -> Request): Response {
        val resp = http.newCall(build(accessToken())).execute()
        if (resp.code != 401) return resp
        // The first response is closed before the retry so its connection returns to the pool. The
        // caller owns whichever response is returned and must close it.
        resp.close()
        // Only one retry is made. If the retried request also returns 401, that response goes back
        // to the caller unchanged.
        return if (refresh()) http.newCall(build(accessToken())).execute() else resp
    }

    /** Public lifetime price for the paywall; the request carries no token. */
    suspend fun price(): Price = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$base/billing/lifetime-price").build()
        http.newCall(req).execute().use { resp ->
            val j = JSONObject(resp.body?.string().orEmpty())
            // An unparsable promo end time becomes null instead of failing the whole price.
            val endsAt = j.optString("promoEndsAt").takeIf { it.isNotBlank() }
                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            Price(
                base = j.optInt("base", 699),
                price = j.optInt("price", 699),
                promoActive = j.optBoolean("promoActive", false),
                promoEndsAtMillis = endsAt,
            )
        }
    }

    /** Open a lifetime checkout; returns the order with its QR URI and/or authorize URI. */
    suspend fun checkout(paymentMethod: String, omiseToken: String? = null): Checkout =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("type", "lifetime").put("id", "lifetime")
                .put("payment_method", paymentMethod)
            // The key is left out entirely when there is no token, rather than sent as null.
            if (omiseToken != null) payload.put("omise_token", omiseToken)
            // The body is built once from a string, so the 401 retry in authed() can send the same
            // bytes again.
            val body = payload.toString().toRequestBody(json)
            authed { tok ->
                Request.Builder().url("$base/billing/checkout")
                    .header("Authorization", "Bearer $tok").post(body).build()
            }.use { resp ->
                val j = JSONObject(resp.body?.string().orEmpty())
                Checkout(
                    orderId = j.optString("order_id"),
                    qrUri = j.optString("qr_code_uri").takeIf { it.isNotBlank() },
                    authorizeUri = j.optString("authorize_uri").takeIf { it.isNotBlank() },
                    status = j.optString("status"),
                )
            }
        }

    /**
     * Tokenize a card with Omise's public key — the card data goes straight from the
     * app to Omise. Returns the Omise token id for checkout(), or null on failure.
     */
    suspend fun tokenizeCard(
        publicKey: String, name: String, number: String,
        expMonth: Int, expYear: Int, cvc: String,
    ): String? = withContext(Dispatchers.IO) {
        runCatching {
            val form = FormBody.Builder()
                .add("card[name]", name)
                .add("card[number]", number.replace(" ", ""))
                .add("card[expiration_month]", expMonth.toString())
                .add("card[expiration_year]", expYear.toString())
                .add("card[security_code]", cvc)
                .build()
            val req = Request.Builder().url("https://vault.omise.co/tokens")
                .header("Authorization", Credentials.basic(publicKey, ""))
                .post(form).build()
            // If no non-blank "id" comes back, or the request throws, the result is null.
            http.newCall(req).execute().use { resp ->
                JSONObject(resp.body?.string().orEmpty()).optString("id").takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /** Fetch the Omise public key from the backend — only needed for card tokenizing. */
    suspend fun omisePublicKey(): String? = withContext(Dispatchers.IO) {
        runCatching {
            authed { tok ->
                Request.Builder().url("$base/billing/omise/config")
                    .header("Authorization", "Bearer $tok").build()
            }.use { resp ->
                val j = JSONObject(resp.body?.string().orEmpty())
                // The key is accepted under either name, with the snake_case form checked first.
                j.optString("public_key").takeIf { it.isNotBlank() }
                    ?: j.optString("publicKey").takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /** True once the order is marked paid by the backend. */
    suspend fun isPaid(orderId: String): Boolean = withContext(Dispatchers.IO) {
        // Ask the backend to re-check this order first (errors ignored), then read the result.
        runCatching {
            // OkHttp requires a body for POST, so an empty body with no content type is sent.
            authed { tok ->
                Request.Builder().url("$base/billing/order/$orderId/refresh")
                    .header("Authorization", "Bearer $tok")
                    .post("".toRequestBody(null)).build()
            }.close()
        }
        // Unlike the refresh step, failures here propagate to the caller. A response without
        // "paid" counts as unpaid.
        authed { tok ->
            Request.Builder().url("$base/billing/order/$orderId")
                .header("Authorization", "Bearer $tok").build()
        }.use { resp ->
            JSONObject(resp.body?.string().orEmpty()).optBoolean("paid", false)
        }
    }

    /** Does the signed-in account own an in-app lifetime purchase? */
    suspend fun entitlement(): Boolean = withContext(Dispatchers.IO) {
        authed { tok ->
            Request.Builder().url("$base/billing/entitlement")
                .header("Authorization", "Bearer $tok").build()
        }.use { resp ->
            JSONObject(resp.body?.string().orEmpty()).optBoolean("inapp_purchase", false)
        }
    }

    /** The backend's QR image for an order as raw bytes, or null on failure. */
    suspend fun qrBytes(orderId: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // /qr is Bearer-auth protected → authed() so it carries the token and can refresh on 401.
            authed { tok ->
                Request.Builder().url("$base/billing/order/$orderId/qr")
                    .header("Authorization", "Bearer $tok").build()
            }.use { resp ->
                if (resp.isSuccessful) resp.body?.bytes() else {
                    resp.body?.string() // drain so the pooled connection can be reused
                    null
                }
            }
        }.getOrNull()
    }

    /** Fetch an image URL as raw bytes, or null on failure. */
    suspend fun imageBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // No Authorization header is added, so this only fetches URLs that need no token.
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.bytes() else null
            }
        }.getOrNull()
    }
}
