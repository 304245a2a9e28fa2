package com.melmevan.translator.ui

/**
 * The install state of a language pack, shared by the language sheet and loadPackState.
 */
internal enum class Pack { UNKNOWN, ABSENT, INSTALLING, READY }
