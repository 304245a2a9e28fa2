package com.melmevan.translator.ui

import com.melmevan.translator.core.translate.Lang

/**
 * index must lie within items, or items[index] throws.
 */
internal class LanguageSheetItemContentType(private val contentType: (Lang?) -> Any?, private val items: List<Lang>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType.invoke(items[index]) }
