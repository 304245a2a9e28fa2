package com.melmevan.translator.overlay

import android.graphics.Bitmap

import com.melmevan.translator.core.ocr.OcrEngine

/** Runs OCR detection on the captured frame. */
internal suspend fun FloatService.detectForFab(bmp: Bitmap): OcrEngine.Detection =
    ocr.detect(bmp)
