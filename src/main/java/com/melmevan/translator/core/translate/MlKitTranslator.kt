package com.melmevan.translator.core.translate

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.tasks.await
import java.util.concurrent.ConcurrentHashMap

/**
 * Basic mode: ML Kit offline translation. The style is ignored.
 * Language pair follows [sourceLang] + the requested target.
 */
class MlKitTranslator : TranslationEngine {
    override val kind = EngineKind.MLKIT
    private val cache = ConcurrentHashMap<String, Translator>()

    /** Source language tag (e.g. "zh", "en"); set before translating. */
    var sourceLang: String = "en"

    private fun translatorFor(srcCode: String, tgtCode: String): Translator {
        // Unknown tags fall back to English source and Thai target, and the cache key uses the
        // resolved codes, so an unknown tag shares a client with its fallback.
        val src = TranslateLanguage.fromLanguageTag(srcCode) ?: TranslateLanguage.ENGLISH
        val tgt = TranslateLanguage.fromLanguageTag(tgtCode) ?: TranslateLanguage.THAI
        val key = "$src>$tgt"
        // One client per resolved pair, reused by later calls until close().
        return cache.getOrPut(key) {
            Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(src)
                    .setTargetLanguage(tgt)
                    .build(),
            )
        }
    }

    override suspend fun translate(text: String, style: Style, target: String): String? {
        val translator = translatorFor(sourceLang, target)
        // Make sure the models are downloaded (no-op if already present).
        try {
            // A failed download returns null before translation is attempted; no download
            // conditions are set.
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
        } catch (e: Throwable) {
            return null
        }
        return try {
            translator.translate(text).await()
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Closes every cached client and empties the cache; a later translate builds fresh clients.
     */
    fun close() {
        cache.values.forEach { it.close() }
        cache.clear()
    }
}
