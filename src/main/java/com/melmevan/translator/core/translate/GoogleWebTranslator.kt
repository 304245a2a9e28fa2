/*
 * Translates text with an HTTP GET to a web translation endpoint on the IO dispatcher, then joins
 * the JSON reply into one string. translate builds the URL from sourceLang and target, runs it on
 * the shared client with a six-second call timeout, and passes the body to parse. Any exception,
 * non-success status or blank result gives null.
 */
package com.melmevan.translator.core.translate

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Unofficial client for Google Translate's `translate_a` web endpoint, used without a key.
 * [sourceLang] is a language code, or `auto` to let Google detect the source language.
 */
class GoogleWebTranslator : TranslationEngine {
    override val kind = EngineKind.CLOUD
    var sourceLang: String = "auto"

    private val client = OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build()

    override suspend fun translate(text: String, style: Style, target: String): String? =
        withContext(Dispatchers.IO) {
        runCatching {
            val sl = sourceLang.ifBlank { "auto" }
            // Form encoding turns spaces into plus signs, so "hi there" is sent as "hi+there".
            val enc = URLEncoder.encode(text, "UTF-8")
            val url = "https://translate.googleapis.com/translate_a/single" +
                "?client=gtx&sl=$sl&tl=$target&dt=t&q=$enc"
            val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                parse(response.body?.string().orEmpty()).takeIf { it.isNotBlank() }
            }
        }.getOrNull()
        }

    /** Response shape: `[[[translated, original, ...], ...], ...]` — join every segment's translation. */
    private fun parse(body: String): String {
        if (body.isBlank()) return ""
        // Body text that is not JSON makes JSONArray throw, which the runCatching above turns into
        // null.
        val segments = JSONArray(body).optJSONArray(0) ?: return ""
        return buildString {
            for (i in 0 until segments.length()) {
                val seg = segments.optJSONArray(i) ?: continue
                // Segments ["Hola, ", …] and ["mundo", …] join into "Hola, mundo".
                if (!seg.isNull(0)) append(seg.optString(0))
            }
        }
    }
}
