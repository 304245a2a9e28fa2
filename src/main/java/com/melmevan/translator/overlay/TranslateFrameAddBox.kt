/*
 * Adds a text box for the region to the overlay, and increments added only when addBox returns a
 * view.
 */
package com.melmevan.translator.overlay

import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.TextView

import java.util.concurrent.atomic.AtomicInteger

internal suspend fun FloatService.translateFrameAddBox(
    root: FrameLayout,
    region: Rect,
    shown: String,
    added: AtomicInteger
): TextView? = addBox(root, region, shown)?.also { added.incrementAndGet() }
