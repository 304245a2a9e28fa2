/*
 * Builds the app's dark Material 3 theme from the Tokens colors, a rounded shape scale and AppType
 * from Type.kt, and passes all three to MaterialTheme in TookjorTheme. Before the content renders,
 * the composable sets the status bar icon appearance from the luminance of Tokens.bgDeep, except
 * in edit mode.
 */
package com.melmevan.translator.ui.theme

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/** Dark Material color scheme mapped to the Melmevan tokens. */
private val Scheme = darkColorScheme(
    primary = Tokens.primary,
    onPrimary = Tokens.white,
    primaryContainer = Tokens.primaryDeep,
    onPrimaryContainer = Tokens.white,
    secondary = Tokens.cyan,
    onSecondary = Tokens.bgDeep,
    tertiary = Tokens.gold,
    background = Tokens.bgDeep,
    onBackground = Tokens.textPrimary,
    surface = Tokens.surface,
    onSurface = Tokens.textPrimary,
    surfaceVariant = Tokens.surfaceAlt,
    onSurfaceVariant = Tokens.textMuted,
    outline = Tokens.border,
    outlineVariant = Tokens.borderSoft,
    error = Tokens.danger,
    onError = Tokens.white,
)

/**
 * Corner radius grows with the Material size slot, from 8 dp for extraSmall up to 28 dp for
 * extraLarge, and components pick their radius by slot.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

@Composable
fun TookjorTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Skipped in edit mode, such as layout previews, so the Activity cast and window access below
    // run only in a real running view.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the status bar setting is applied
        // again whenever this theme recomposes.
        SideEffect {
            val window = (view.context as Activity).window
            // Light status bar icons only when the background is light
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars =
                Tokens.bgDeep.luminance() > 0.5f
        }
    }
    MaterialTheme(
        colorScheme = Scheme,
        typography = AppType,
        shapes = AppShapes,
        content = content
    )
}
