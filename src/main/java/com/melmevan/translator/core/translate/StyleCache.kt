package com.melmevan.translator.core.translate

import android.util.Log
import com.melmevan.translator.core.tier.TierManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Client for the shared style-translation cache. Two calls:
 *
 *  - [lookup]: a `GET /translation-cache/lookup` to read through the shared cache.
 *    Returns the cached translation on a hit, or null on a miss.
 *  - [store]: a `POST /translation-cache/contribute` so a fresh cloud result can be
 *    saved for other users.
 *
 * Gated on the base URL ([enabled]): a placeholder URL containing `example.invalid`
 * never issues the remote calls.
 */
class StyleCache(
    private val tiers: TierManager? = null,
    @Suppress("unused") private val deviceId: String = "android",
) {
    private val enabled =
        !"https://api.translator.example:3001/".contains("example.invalid")
    private val base = "https://api.translator.example:3001/".trimEnd('/')
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * The limit applies per call, so one authed request with a refresh can take three calls, up to
     * about 18 seconds.
     */
    private val client = OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build()

    /**
     * Read-through lookup. Returns the cached translation on a hit, else null.
     * [sourceLang] is the language of [text].
     */
    suspend fun lookup(style: Style, target: String, text: String, sourceLang: String): String? {
        // Every remote call in this class stops here when the cache is disabled, so lookup reports
        // a miss.
        if (!enabled) return null
        // The URL builder percent-encodes each parameter, so caption text with spaces or '&'
        // passes through intact.
        val url = "$base/translation-cache/lookup".toHttpUrl().newBuilder()
            .addQueryParameter("style_id", style.id)
            .addQueryParameter("target_lang", target)
            .addQueryParameter("source_text", text)
            .addQueryParameter("source_lang", sourceLang)
            .build()
        return withContext(Dispatchers.IO) {
            authed { t -> Request.Builder().url(url).header("Authorization", "Bearer $t").get().build() }
                ?.use { r ->
                    if (!r.isSuccessful) {
                        Log.w("StyleCache", "[DBG-cache] lookup HTTP ${r.code}")
                        return@withContext null
                    }
                    // A body that isn't JSON, or whose read fails, counts as a miss.
                    val o = runCatching { JSONObject(r.body?.string() ?: "") }.getOrNull()
                        ?: return@withContext null
                    val hit = o.optBoolean("hit")
                    // Only the first 24 characters of the caption reach the log.
                    Log.i("StyleCache", "[DBG-cache] lookup '${text.take(24)}' src=$sourceLang -> hit=$hit")
                    // A hit with a blank translation counts as a miss.
                    if (hit) o.optString("translated_text").ifBlank { null } else null
                }
        }
    }

    /** Contribute a fresh cloud result for other users. No-op when disabled/signed out. */
    suspend fun store(style: Style, target: String, text: String, translated: String, sourceLang: String) {
        if (!enabled) return
        val body = JSONObject()
            .put("style_id", style.id)
            .put("target_lang", target)
            .put("source_text", text)
            .put("translated_text", translated)
            .put("source_lang", sourceLang)
            .toString()
        withContext(Dispatchers.IO) {
            // The response body is unused; null (signed out or network error) is ignored.
            authed { t ->
                Request.Builder().url("$base/translation-cache/contribute")
                    .header("Authorization", "Bearer $t")
                    .post(body.toRequestBody(json)).build()
            }?.close()
        }
    }

    /**
     * Run an authenticated request: attach the access token and, on a 401
     * (expired), refresh once and retry. Returns the LAST response (caller
     * closes it), or null on a network error/signed-out.
     */
    private suspend fun authed(build: (String) -> Request): okhttp3.Response? {
        val tm = tiers ?: return null
        val t = tm.accessToken.first() ?: return null
        val first = runCatching { client.newCall(build(t)).execute() }.getOrNull() ?: return null
        // Any non-401 response, including other errors, goes back unchanged; callers check
        // isSuccessful.
        if (first.code != 401) return first
        // Close the rejected response before retrying so its connection is released.
        first.close()
        val nt = refresh(tm) ?: return null
        // Retries only once; a second 401 goes back to the caller.
        return runCatching { client.newCall(build(nt)).execute() }.getOrNull()
    }

    /** Ask the server for fresh tokens; persist + return the new access token, or null on any failure. */
    private suspend fun refresh(tm: TierManager): String? {
        val rt = tm.refreshToken.first() ?: return null
        return runCatching {
            val bodyStr = JSONObject().put("refresh_token", rt).toString()
            client.newCall(
                Request.Builder().url("$base/auth/refresh")
                    .post(bodyStr.toRequestBody(json)).build()
            ).execute().use { r ->
                if (!r.isSuccessful) return null
                val o = JSONObject(r.body?.string() ?: "")
                // A blank access token counts as failure; the early return still closes the
                // response via use.
                val at = o.optString("access_token").ifBlank { return null }
                // The server may omit a new refresh token; keep the old one then.
                val nrt = o.optString("refresh_token").ifBlank { rt }
                tm.updateTokens(at, nrt)
                at
            }
        }.getOrNull()
    }
}
