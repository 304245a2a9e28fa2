package com.melmevan.translator.ui

/**
 * Maps every item to null and ignores its argument.
 */
internal object LanguageSheetNoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
