package com.melmevan.translator.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.translate.Lang
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one language row. Only the row whose code equals targetCode is marked active.
 */
internal class LanguageSheetItemContent(private val items: List<Lang>, private val strings: Strings, private val targetCode: String, private val packs: SnapshotStateMap<String, Pack>, private val onTarget: (String) -> Unit, private val scope: CoroutineScope, private val pending: MutableState<Lang?>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
                val lang = items[index]
                // Both lambdas capture this row's lang, so each row selects or installs its own
                // language.
                val onSelect = { requestSelect(packs, onTarget, pending, lang) }
                val onInstall = { startInstall(packs, scope, lang.code) }
                // A code with no entry in packs shows as Pack.UNKNOWN.
                LangRow(
                    strings = strings,
                    lang = lang,
                    active = lang.code == targetCode,
                    pack = packs[lang.code] ?: Pack.UNKNOWN,
                    onSelect = onSelect,
                    onInstall = onInstall,
                )
    }
}
