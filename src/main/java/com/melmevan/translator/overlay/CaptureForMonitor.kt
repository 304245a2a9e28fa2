package com.melmevan.translator.overlay

import android.graphics.Bitmap

/** Captures one screen frame for continuous mode; null when there is no shooter. */
internal suspend fun FloatService.captureForMonitor(): Bitmap? {
    // Local copy, since a mutable property can't be smart-cast after the null check.
    val s = shooter ?: return null
    return s.captureOnce()
}
