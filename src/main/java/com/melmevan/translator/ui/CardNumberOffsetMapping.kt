package com.melmevan.translator.ui

import androidx.compose.ui.text.input.OffsetMapping

private class CardNumberOffsetMapping(private val digits: String) : OffsetMapping {
    /**
     * A space follows each four digits: offset 5 maps to 6.
     */
    override fun originalToTransformed(offset: Int): Int =
        if (offset == 0) 0 else offset + (offset - 1) / 4

    override fun transformedToOriginal(offset: Int): Int =
        (offset - offset / 5).coerceIn(0, digits.length)
}
