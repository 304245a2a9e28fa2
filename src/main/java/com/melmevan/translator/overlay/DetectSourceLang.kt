package com.melmevan.translator.overlay

import com.melmevan.translator.core.ocr.OcrEngine
import com.melmevan.translator.core.translate.LangId

/** Detects the source language from the recognized OCR text. */
internal suspend fun detectSourceLang(det: OcrEngine.Detection): String? =
    LangId.detect(det.ocr.text)
