package com.melmevan.translator.overlay

import android.graphics.Bitmap

/** Captures one screen frame for continuous mode; null when there is no shooter. */
internal suspend fun FloatService.captureForMonitor(): Bitmap? {
    return shooter?.captureOnce()
}
