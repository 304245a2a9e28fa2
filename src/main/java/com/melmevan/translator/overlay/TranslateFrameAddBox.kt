package com.melmevan.translator.overlay

import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Increments added only when addBox returns a view, never on null.
 */
internal suspend fun FloatService.translateFrameAddBox(
    root: FrameLayout,
    region: Rect,
    shown: String,
    added: Ref.IntRef
): TextView? = addBox(root, region, shown)?.also { added.element++ }
