package com.melmevan.translator.overlay

import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.i18n.UiLang

import kotlinx.coroutines.flow.FlowCollector

/** Keeps the service's UI strings in the currently selected UI language. */
internal class UiLangCollector(val service: FloatService) : FlowCollector<UiLang> {
    /**
     * Each emission swaps in a whole new string set for the selected language.
     */
    override suspend fun emit(value: UiLang) { service.uiStrings = Strings.of(value) }
}
