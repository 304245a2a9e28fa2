package com.melmevan.translator.overlay

import android.graphics.Bitmap

/** Captures one screen frame; null when there is no shooter. */
internal suspend fun FloatService.captureForFab(): Bitmap? {
    return shooter?.captureOnce()
}
