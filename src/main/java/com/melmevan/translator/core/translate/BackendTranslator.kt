/*
 * Translates one text by sending it to the backend as a one-item batch, returning the translated
 * string or null. translate builds the JSON request, then on the IO dispatcher posts it through
 * post with the stored access token. A 401 triggers refresh, which trades the stored refresh token
 * for new tokens, saves them through TierManager.updateTokens, and the request is retried once.
 * Network errors, non-success codes, unparsable bodies and blank results all end as null.
 */
package com.melmevan.translator.core.translate

import com.melmevan.translator.core.tier.TierManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Cloud engine. Calls the backend directly (POST {base}/translate/batch) with the user's
 * access token, refreshing it once through {base}/auth/refresh when the backend answers 401.
 *
 * When the base URL contains "example.invalid" this engine reports unavailable (returns null)
 * rather than failing on a bad request.
 */
class BackendTranslator(
    private val tiers: TierManager? = null,
    private val deviceId: String = "android",
) : TranslationEngine {
    override val kind = EngineKind.CLOUD

    private val enabled = !"https://api.translator.example:3001/".contains("example.invalid")
    private val base = "https://api.translator.example:3001/".trimEnd('/')
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * The call timeout covers the whole blocking execute, which translate runs on Dispatchers.IO.
     */
    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    override suspend fun translate(text: String, style: Style, target: String): String? {
        if (!enabled) return null
        // Without a TierManager or a stored access token the engine returns null rather than
        // sending an unauthenticated request.
        val tm = tiers ?: return null
        val token = tm.accessToken.first() ?: return null
        // The batch holds a single item with client_id "0", which is why the reply is read at
        // index 0.
        val req = JSONObject()
            .put("style_id", style.id)
            .put("target_lang", target)
            .put("source_lang", "auto")
            .put("device_id", deviceId)
            .put(
                "items",
                JSONArray().put(JSONObject().put("client_id", "0").put("source_text", text)),
            )
            .toString()
        return withContext(Dispatchers.IO) {
            runCatching {
                var resp = post(token, req)
                // Expired access token → refresh once and retry.
                if (resp.code == 401) {
                    // The first response is closed before the retry so its connection is released.
                    resp.close()
                    val fresh = refresh(tm) ?: return@runCatching null
                    resp = post(fresh, req)
                }
                resp.use { r ->
                    if (!r.isSuccessful) return@use null
                    // An empty or non-JSON body makes JSONObject throw, and runCatching turns that
                    // into null.
                    val items = JSONObject(r.body?.string() ?: "").optJSONArray("items")
                    items?.optJSONObject(0)?.optString("translated_text")?.takeIf { it.isNotBlank() }
                }
            }.getOrNull()
        }
    }

    private fun post(token: String, body: String): Response = client.newCall(
        Request.Builder()
            .url("$base/translate/batch")
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody(json))
            .build(),
    ).execute()

    private suspend fun refresh(tm: TierManager): String? {
        val rt = tm.refreshToken.first() ?: return null
        return runCatching {
            val body = JSONObject().put("refresh_token", rt).toString().toRequestBody(json)
            client.newCall(Request.Builder().url("$base/auth/refresh").post(body).build())
                .execute().use { r ->
                    if (!r.isSuccessful) return@use null
                    val j = JSONObject(r.body?.string() ?: "")
                    val access = j.optString("access_token")
                    if (access.isBlank()) return@use null
                    // When the server sends no new refresh token, the previous one is kept.
                    val newRefresh = j.optString("refresh_token").ifBlank { rt }
                    tm.updateTokens(access, newRefresh)
                    access
                }
        }.getOrNull()
    }
}
