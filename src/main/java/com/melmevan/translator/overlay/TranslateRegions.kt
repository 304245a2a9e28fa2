package com.melmevan.translator.overlay

import android.graphics.Bitmap
import android.graphics.Rect
import android.widget.FrameLayout
import com.melmevan.translator.core.translate.Style
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Translate the detected text regions concurrently (bounded by [gate]), posting each
 * box as soon as it's ready.
 */
internal fun CoroutineScope.translateRegions(
    regions: List<Rect>, gate: Semaphore, service: FloatService, bmp: Bitmap,
    target: String, effectiveStyle: Style, root: FrameLayout,
    gen: Int, added: AtomicInteger,
) {
    // One coroutine per region, so boxes appear in the order they finish, not list order.
    regions.forEach { vr ->
        launch(Dispatchers.Default) {
            // The permit covers OCR, translation and styling, so the gate limits the whole
            // pipeline per region.
            gate.withPermit {
                // Re-read the region, collapse whitespace and drop junk text.
                val refined =
                    service.refineOcr(vr, bmp)?.replace('\n', ' ')?.replace(Regex("\\s+"), " ")?.trim()
                        ?.takeIf { !service.looksJunk(it) }
                // Null when OCR returns nothing or the text looks like junk; the region gets no
                // box.
                if (refined != null) {
                    val quick = service.ladder.quick(refined, target)
                    val fast = service.polish(quick, target)   // null = nothing to show
                    if (fast != null) {
                        // Android views must be created on Main; a null view skips styling.
                        val tv = withContext(Dispatchers.Main) { service.translateFrameAddBox(root, vr, fast, added) }
                        // Only style fields that are worth styling.
                        if (tv != null && effectiveStyle != Style.GENERAL && service.worthStyling(refined, service.detectedSource)) {
                            service.styleBoxTask(gen, root, tv, refined, effectiveStyle, target)
                        }
                    }
                }
            }
        }
    }
}
