package com.melmevan.translator.ui

import androidx.compose.ui.text.input.OffsetMapping

internal class CardNumberOffsetMapping(private val digits: String) : OffsetMapping {
    /**
     * A space follows each four digits, except at the end of a group: raw offset 4 stays 4
     * (before the space), 5 maps to 6, and 16 to 19.
     */
    override fun originalToTransformed(offset: Int): Int =
        if (offset == 0) 0 else offset + (offset - 1) / 4

    /**
     * Every fifth displayed position is a space: displayed 6 maps to 5, and 5 (just after a space)
     * maps to 4. Cursor moves therefore land on digits.
     */
    override fun transformedToOriginal(offset: Int): Int =
        (offset - offset / 5).coerceIn(0, digits.length)
}
