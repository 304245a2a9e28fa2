package com.melmevan.translator.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melmevan.translator.core.translate.Lang
import com.melmevan.translator.core.translate.LanguagePacks

/**
 * Marks the language's pack as ready or absent, as `LanguagePacks.isInstalled` reports. That
 * decides whether the sheet's row downloads the pack or selects the language.
 */
internal suspend fun loadPackState(packs: SnapshotStateMap<String, Pack>, lang: Lang) {
    // Overwrites whatever state this code held before, except a download started while the check
    // ran, which keeps INSTALLING; readers of packs recompose.
    val state = if (LanguagePacks.isInstalled(lang.code)) Pack.READY else Pack.ABSENT
    if (packs[lang.code] != Pack.INSTALLING) packs[lang.code] = state
}
