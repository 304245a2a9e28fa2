package com.melmevan.translator.core.translate

/** A language with its code and its English and native names. */
data class Lang(val code: String, val english: String, val native: String)
