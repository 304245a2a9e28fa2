package com.melmevan.translator.ui

import com.melmevan.translator.core.translate.Lang

/**
 * index must lie within items, or items[index] throws.
 */
internal class LanguageSheetItemKey(private val key: (Lang?) -> Any?, private val items: List<Lang>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key.invoke(items[index]) }
