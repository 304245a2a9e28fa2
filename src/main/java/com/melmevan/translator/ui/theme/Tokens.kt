package com.melmevan.translator.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Melmevan design tokens.
 * Deep blue background, dark blue surfaces, sky/cyan + gold accents.
 */
object Tokens {
    // Deep-blue palette
    val bgDeep = Color(0xFF070A14)        // near-black blue base
    /**
     * bgSoft is the middle stop of the hero gradient.
     */
    val bgSoft = Color(0xFF0B1224)        // lifted dark blue
    val surface = Color(0xFF11172A)
    val surfaceAlt = Color(0xFF0E1422)
    val inputBg = Color(0xFF0B1020)
    val border = Color(0xFF1F2A4A)
    val borderSoft = Color(0xFF172033)
    val borderStrong = Color(0xFF2C3A5C)

    /**
     * textPrimary is used as both onBackground and onSurface in Scheme.
     */
    val textPrimary = Color(0xFFE2E8F0)
    val textSoft = Color(0xFFCBD5E1)
    val textMuted = Color(0xFF94A3B8)
    val textFaint = Color(0xFF64748B)
    val white = Color(0xFFFFFFFF)

    // Brand
    val primary = Color(0xFF3B82F6)       // sky blue
    val primaryStrong = Color(0xFF2563EB)
    val primaryDeep = Color(0xFF1D4ED8)

    /**
     * cyan is the secondary color, and bgDeep is drawn on top of it.
     */
    val cyan = Color(0xFF22D3EE)
    /**
     * cyan2 is the start color of primaryButton.
     */
    val cyan2 = Color(0xFF06B6D4)

    // Semantic
    val success = Color(0xFF10B981)
    val warning = Color(0xFFFBBF24)
    val danger = Color(0xFFEF4444)
    /**
     * gold is the tertiary color in Scheme.
     */
    val gold = Color(0xFFFCD34D)

    /** Primary button gradient (cyan -> sky blue). */
    val primaryButton: Brush = Brush.linearGradient(listOf(cyan2, primary))

    /** Cyan -> blue accent stripe. */
    val accentStrip: Brush = Brush.linearGradient(listOf(cyan, primary))

    /** Hero background. */
    val hero: Brush = Brush.verticalGradient(
        listOf(Color(0xFF060912), bgSoft, bgDeep)
    )
}
