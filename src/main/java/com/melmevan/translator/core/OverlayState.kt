/*
 * Holds a shared flow telling observers whether the overlay runs.
 */
package com.melmevan.translator.core

import kotlinx.coroutines.flow.MutableStateFlow

/** Runtime overlay visibility. */
object OverlayState {
    val running = MutableStateFlow(false)
}
