package com.melmevan.translator.ui

/** Kind of a short status message shown as a toast. */
enum class ToastKind { OK, INFO, WARN, ERROR }
