package com.melmevan.translator.overlay

/** Auto-hide fired: clear the boxes, then (if continuous) re-baseline. */
internal suspend fun FloatService.autoHideBody() {
    busy = true
    try {
        removeBoxes()
        boxesShown = false
        if (continuousOn) rebaseline()
    } finally {
        // Cleared even when removeBoxes or rebaseline throws.
        busy = false
    }
}
