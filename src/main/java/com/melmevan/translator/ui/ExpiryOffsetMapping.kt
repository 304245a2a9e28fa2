package com.melmevan.translator.ui

import androidx.compose.ui.text.input.OffsetMapping

private class ExpiryOffsetMapping(private val digits: String) : OffsetMapping {
    /**
     * A slash follows the second digit, so offsets past 2 shift by one.
     */
    override fun originalToTransformed(offset: Int): Int = if (offset > 2) offset + 1 else offset
    override fun transformedToOriginal(offset: Int): Int =
        if (offset > 2) (offset - 1).coerceIn(0, digits.length) else offset
}
