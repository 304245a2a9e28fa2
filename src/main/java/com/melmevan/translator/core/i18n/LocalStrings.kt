package com.melmevan.translator.core.i18n

import androidx.compose.runtime.staticCompositionLocalOf

/** The UI texts of the current UI language, provided by MainActivity. */
val LocalStrings = staticCompositionLocalOf { Strings.EN }
