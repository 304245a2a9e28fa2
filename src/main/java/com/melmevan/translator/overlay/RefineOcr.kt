package com.melmevan.translator.overlay

import android.graphics.Bitmap
import android.graphics.Rect

import com.melmevan.translator.core.ocr.ImagePrep

/** Re-reads a block from its own padded crop, prepared by ImagePrep.forOcr.
 *  Null on error or blank text → caller keeps the detail text. */
internal suspend fun FloatService.refineOcr(box: Rect, full: Bitmap): String? {
    val pad = 6
    val l = (box.left - pad).coerceIn(0, full.width - 1)
    val t = (box.top - pad).coerceIn(0, full.height - 1)
    // Clamped to the pixels right of l so the crop stays inside; e.g. width 1080, l 1070 gives at
    // most 10.
    val w = (box.width() + pad * 2).coerceIn(1, full.width - l)
    val h = (box.height() + pad * 2).coerceIn(1, full.height - t)
    val crop = Bitmap.createBitmap(full, l, t, w, h)
    val prep = ImagePrep.forOcr(crop)
    val txt = try { ocr.read(prep).text } catch (_: Throwable) { "" }
    // forOcr may hand back the crop itself; recycle only a distinct copy.
    if (prep !== crop) prep.recycle()
    crop.recycle()
    return txt.ifBlank { null }
}
