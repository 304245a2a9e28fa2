package com.melmevan.translator.overlay

import android.graphics.Bitmap

import java.util.concurrent.atomic.AtomicReference

/** Continuous mode starts with a full translate of the first frame, then schedules auto-hide. */
internal suspend fun FloatService.beginMonitor(frame: Bitmap, translatingSig: AtomicReference<IntArray?>) {
    busy = true
    showTranslating()
    try {
        // Counts as shown only when at least one box was produced.
        boxesShown = translateFrame(frame, allowFallback = true) > 0
    } finally {
        busy = false
        translatingSig.set(null)   // clear the in-progress signature
        ui.post { hideTranslating() }
    }
    // Skipped if translateFrame throws, because the exception leaves before this line.
    scheduleAutoHide()
}
