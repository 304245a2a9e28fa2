/*
 * Carries a toast's text together with its ToastKind as one value.
 */
package com.melmevan.translator.ui

/**
 * Equal text and kind make equal messages, since this is a data class.
 */
data class AppToastMsg(val text: String, val kind: ToastKind)
