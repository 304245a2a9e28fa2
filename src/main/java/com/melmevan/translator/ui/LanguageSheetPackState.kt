package com.melmevan.translator.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melmevan.translator.core.translate.Lang
import com.melmevan.translator.core.translate.LanguagePacks

/**
 * Segna il pacchetto della lingua come pronto o assente, secondo
 * `LanguagePacks.isInstalled`. Decide se la voce della sheet si scarica o si seleziona.
 */
internal suspend fun loadPackState(packs: SnapshotStateMap<String, Pack>, lang: Lang) {
    // Overwrites whatever state this code held before, except a download started while the check
    // ran, which keeps INSTALLING; readers of packs recompose.
    val state = if (LanguagePacks.isInstalled(lang.code)) Pack.READY else Pack.ABSENT
    if (packs[lang.code] != Pack.INSTALLING) packs[lang.code] = state
}
