/*
 * Checks that Style.fromId trims spaces and ignores case, maps the alias "retro" to HISTORICAL,
 * and falls back to GENERAL for an unknown id or null.
 */
package com.melmevan.translator.core.translate

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StyleTest {
    @Test
    fun fromIdTrimsFoldsCaseTakesTheAliasAndFallsBack() {
        assertEquals(Style.WUXIA, Style.fromId(" Wuxia "))
        assertEquals(Style.HISTORICAL, Style.fromId("retro"))
        assertEquals(Style.GENERAL, Style.fromId("nope"))
        assertEquals(Style.GENERAL, Style.fromId(null))
    }
}
