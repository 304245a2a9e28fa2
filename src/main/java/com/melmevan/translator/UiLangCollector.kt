package com.melmevan.translator

import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.i18n.UiLang
import kotlinx.coroutines.flow.FlowCollector

// Keeps uiStrings in sync with the current UI language.
internal class UiLangCollector(
    private val activity: MainActivity,
) : FlowCollector<UiLang> {
    override suspend fun emit(value: UiLang) {
        // Every emission replaces uiStrings outright, so the last language emitted wins.
        activity.uiStrings = Strings.of(value)
    }
}
