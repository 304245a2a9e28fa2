package com.melmevan.translator.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.translate.Lang
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards its values to LanguageSheetContent2 on each invoke. packs and pending are Compose state
 * holders, so writes through them recompose their readers.
 */
internal class LanguageSheetLambda2(
    private val onTarget: (String) -> Unit,
    private val lang: Lang,
    private val scope: CoroutineScope,
    private val packs: SnapshotStateMap<String, Pack>,
    private val pending: MutableState<Lang?>,
    private val strings: Strings,
) {
    @Composable
    operator fun invoke() = LanguageSheetContent2(onTarget, lang, scope, packs, pending, strings)
}
