package com.melmevan.translator.ui

/**
 * Private, so these four states are visible only inside this file.
 */
private enum class Pack { UNKNOWN, ABSENT, INSTALLING, READY }
