// Stand-in for ML Kit's TextRecognizer: hands the bitmap's pixels to Debian's tesseract
// (tesseract-ocr with the eng, chi-sim, jpn and kor data) and returns its paragraphs as blocks.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val language: String) {

    fun process(image: InputImage): Task<Text> {
        // The pixels are read on the caller's thread, before the bitmap can be recycled.
        val ppm = toPpm(image.bitmap)
        return Tasks.call(pool) { read(ppm) }
    }

    fun close() {}

    private fun read(ppm: ByteArray): Text {
        val input = File.createTempFile("ocr", ".ppm")
        try {
            input.writeBytes(ppm)
            val proc = ProcessBuilder("tesseract", input.path, "stdout", "-l", language, "--psm", "3", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) error("tesseract failed for $language")
            return parse(tsv)
        } finally {
            input.delete()
        }
    }

    /** Tesseract's paragraphs (level 3) become blocks; their words (level 5) make the lines. */
    private fun parse(tsv: String): Text {
        val boxes = LinkedHashMap<String, Rect>()
        val lines = LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>>()
        for (row in tsv.lineSequence().drop(1)) {
            val c = row.split('\t')
            if (c.size < 12) continue
            val para = "${c[2]}.${c[3]}"
            val left = c[6].toInt(); val top = c[7].toInt()
            when (c[0]) {
                "3" -> boxes[para] = Rect(left, top, left + c[8].toInt(), top + c[9].toInt())
                "5" -> if (c[11].isNotBlank()) {
                    lines.getOrPut(para) { LinkedHashMap() }.getOrPut(c[4]) { mutableListOf() }.add(c[11].trim())
                }
            }
        }
        val blocks = lines.map { (para, byLine) ->
            Text.TextBlock(byLine.values.joinToString("\n") { join(it) }, boxes[para])
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    /** Chinese and Japanese are written without spaces between words. */
    private fun join(words: List<String>) =
        if (language == "chi_sim" || language == "jpn") words.joinToString("") else words.joinToString(" ")

    private fun toPpm(bitmap: Bitmap): ByteArray {
        val w = bitmap.width; val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val header = "P6\n$w $h\n255\n".toByteArray()
        val out = ByteArray(header.size + w * h * 3)
        header.copyInto(out)
        var i = header.size
        for (p in pixels) {
            out[i++] = (p shr 16).toByte(); out[i++] = (p shr 8).toByte(); out[i++] = p.toByte()
        }
        return out
    }

    private companion object {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "ocr").apply { isDaemon = true } }
    }
}
