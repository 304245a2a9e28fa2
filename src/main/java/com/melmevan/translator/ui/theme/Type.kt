/*
 * Sets up the app's typography on one bundled variable font. Each Font entry declares a FontWeight
 * and sets the font's wght axis to the same number, so a requested weight maps to a matching
 * instance of the font.
 */
package com.melmevan.translator.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melmevan.translator.R

/** Bundled Noto Sans Thai variable font, instanced at the given wght axis value. */
private fun noto(weight: Int) = Font(
    R.font.noto_sans_thai,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(
        FontVariation.weight(weight)
    )
)

/**
 * Only weights 400 through 800 are registered; a style asking for another weight, such as 300,
 * falls back to one of these entries through Compose font matching.
 */
val NotoSans = FontFamily(noto(400), noto(500), noto(600), noto(700), noto(800))

/**
 * Slots left out here, such as bodySmall and labelSmall, keep the Material 3 defaults, which do
 * not use NotoSans.
 */
val AppType = Typography(
    displaySmall = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.ExtraBold, fontSize = 32.sp, lineHeight = 38.sp, letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, lineHeight = 32.sp, letterSpacing = (-0.3).sp),
    headlineSmall = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp),
    titleLarge = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 24.sp),
    titleMedium = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 22.sp),
    labelLarge = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = 0.2.sp),
    labelMedium = TextStyle(fontFamily = NotoSans, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.4.sp),
)
