package com.melmevan.translator.ui

import androidx.compose.ui.text.input.OffsetMapping

internal class ExpiryOffsetMapping(private val digits: String) : OffsetMapping {
    /**
     * A slash follows the second digit, so offsets past 2 shift by one: raw offset 3 maps to 4.
     * transformedToOriginal undoes this, so a cursor placed just after the slash (offset 3) maps
     * back to 2.
     */
    override fun originalToTransformed(offset: Int): Int = if (offset > 2) offset + 1 else offset
    override fun transformedToOriginal(offset: Int): Int =
        if (offset > 2) (offset - 1).coerceIn(0, digits.length) else offset
}
