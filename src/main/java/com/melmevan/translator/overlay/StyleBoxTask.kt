/*
 * Restyles one overlay text box: shows a badge on the main thread, computes styled and polished
 * text, then hides the badge and sets the text.
 */
package com.melmevan.translator.overlay

import android.widget.FrameLayout
import android.widget.TextView

import com.melmevan.translator.core.translate.Style

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FloatService.styleBoxTask(
    gen: Int,
    root: FrameLayout,
    tv: TextView,
    src: String,
    style: Style,
    target: String
) {
    // Drop the work if a newer styling pass or another overlay has taken over.
    if (gen != styleGen || boxes != root) return
    withContext(Dispatchers.Main) { if (boxes == root) showBadge(tv) }
    // Any exception from styling or polishing becomes null, so the badge is still hidden and the
    // existing text stays.
    val styled = runCatching {
        ladder.styled(src, style, target)?.let { polish(it, target) }
    }.getOrNull()
    withContext(Dispatchers.Main) {
        hideBadge(tv)
        // Checked again because styleGen or boxes may change while the styling call is suspended.
        if (gen == styleGen && boxes == root && styled != null) tv.text = styled
    }
}
