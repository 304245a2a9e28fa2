package com.melmevan.translator.core.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.melmevan.translator.core.translate.await
import kotlinx.coroutines.coroutineScope

/**
 * On-device OCR via ML Kit. Exposes only the recognized text + pixel boxes —
 * never the recognizer.
 */
class OcrEngine {
    private val latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val chinese = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    private val japanese = TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
    private val korean = TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())

    private val candidates: List<Pair<String, TextRecognizer>> = listOf(
        "latin" to latin,
        "zh" to chinese,
        "ja" to japanese,
        "ko" to korean,
    )
    /**
     * Volatile so read sees the recognizer that detect picked on another thread. It stays Latin
     * until detect first runs.
     */
    @Volatile private var active: TextRecognizer = latin

    /**
     * Picks the recognizer whose script matches the text on screen. Every recognizer is run in turn
     * and its output is scored by target-script character count. The winner also becomes [active]
     * for [read].
     */
    suspend fun detect(bitmap: Bitmap): Detection {
        val results = coroutineScope {
            candidates.map { (lang, recognizer) ->
                val image = InputImage.fromBitmap(bitmap, 0)
                val ocr = recognize(recognizer, image)
                val score = scriptScore(lang, ocr.text)
                Log.i("OcrEngine", "[DBG-ocr] detect $lang -> len=${ocr.text.length} score=$score")
                lang to (recognizer to ocr)
            }
        }
        // Keep the best CJK recognizer only past a clear real-text threshold; below it the
        // screen is treated as Latin.
        val cjk = results.filter { it.first != "latin" }
            .maxByOrNull { scriptScore(it.first, it.second.second.text) }
        // Throws if candidates has no "latin" entry.
        val latinByLang = results.first { it.first == "latin" }.second
        // A CJK result wins only with at least MIN_CJK_SCORE script characters, so four Han
        // characters inside Latin text still yield "latin".
        val (lang, pair) = if (cjk != null && scriptScore(cjk.first, cjk.second.second.text) >= MIN_CJK_SCORE) {
            cjk
        } else if (latinByLang.second.text.isBlank()) {
            // Latin saw nothing usable and no CJK hit — fall back to the richest OCR.
            results.maxByOrNull { it.second.second.text.length } ?: results.first { it.first == "latin" }
        } else {
            // Otherwise return the Latin result, even when its text carries stray CJK chars.
            results.first { it.first == "latin" }
        }
        active = pair.first
        return Detection(pair.second, lang)
    }

    private companion object {
        const val MIN_CJK_SCORE = 5
    }

    /**
     * Counts characters in the language's range. "ja" counts kana only, so kanji-only Japanese
     * scores 0 there and counts toward "zh". Every non-CJK language counts ASCII letters.
     */
    private fun scriptScore(lang: String, text: String): Int {
        var score = 0
        for (ch in text) {
            val inScript = when (lang) {
                "zh" -> ch.code in 0x4E00..0x9FFF
                "ja" -> ch.code in 0x3040..0x30FF   // kana (distinct from Chinese)
                "ko" -> ch.code in 0xAC00..0xD7A3   // Hangul
                else -> ch in 'a'..'z' || ch in 'A'..'Z'
            }
            if (inScript) score++
        }
        return score
    }

    data class Detection(val ocr: Ocr, val scriptLang: String)

    /** Recognized text, line by line, with the pixel boxes from ML Kit. */
    data class Ocr(val text: String, val blocks: List<Block>)

    data class Block(val text: String, val box: Rect)

    /** Recognize with the recognizer [detect] chose for the current content. */
    suspend fun read(bitmap: Bitmap): Ocr = recognize(active, InputImage.fromBitmap(bitmap, 0))

    /** Recognize via [recognizer]; null (caught) on failure → empty Ocr. */
    private suspend fun recognize(recognizer: TextRecognizer, image: InputImage): Ocr {
        /**
         * A failed or null result becomes an empty Ocr, so a failing recognizer scores 0 in detect
         * instead of aborting it.
         */
        val text = runCatching { recognizer.process(image).await() }.getOrNull() ?: return Ocr("", emptyList())
        val blocks = text.textBlocks.mapNotNull { b ->
            val box = b.boundingBox ?: return@mapNotNull null
            val t = b.text.trim()
            if (t.isEmpty()) null else Block(t, box)
        }
        /**
         * Text is rebuilt from the kept blocks, one line per block, so blocks with no box or blank
         * text are absent from both.
         */
        return Ocr(text = blocks.joinToString("\n") { it.text }, blocks = blocks)
    }

    fun close() {
        listOf(latin, chinese, japanese, korean).forEach { it.close() }
    }
}
