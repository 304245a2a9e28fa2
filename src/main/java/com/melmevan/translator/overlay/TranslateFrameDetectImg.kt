/*
 * Hands the frame bitmap to ImagePrep.forOcr and returns its result.
 */
package com.melmevan.translator.overlay

import android.graphics.Bitmap
import com.melmevan.translator.core.ocr.ImagePrep

internal fun translateFrameDetectImg(bmp: Bitmap): Bitmap = ImagePrep.forOcr(bmp)
