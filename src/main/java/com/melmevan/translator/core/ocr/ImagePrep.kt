package com.melmevan.translator.core.ocr

import android.graphics.Bitmap

/** Prepares a screen frame, or a crop of one, for OCR. */
object ImagePrep {
    /** Below this height a line of text has too few pixels for the recognizer to read. */
    private const val MIN_HEIGHT = 64

    /**
     * A short crop is scaled up (twice, or more for tiny ones); anything else comes back as the
     * same bitmap, so the boxes OCR finds on a full frame stay in the frame's coordinates.
     */
    fun forOcr(bitmap: Bitmap): Bitmap {
        if (bitmap.height >= MIN_HEIGHT) return bitmap
        val scale = maxOf(2, (MIN_HEIGHT + bitmap.height - 1) / bitmap.height)
        return Bitmap.createScaledBitmap(bitmap, bitmap.width * scale, bitmap.height * scale, true)
    }
}
