package com.melmevan.translator

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Composable content of the activity: forwards the captured states, the composer and the
// $changed flags to the activity's screen body.
internal class MainActivityLambda23(
    private val activity: MainActivity,
    private val captured0: Int,
    private val captured1: State<*>,
    private val captured2: State<*>,
    private val captured3: MutableState<*>,
    private val captured4: State<*>,
    private val captured5: State<*>,
    private val captured6: State<*>,
    private val captured7: State<*>,
    private val captured8: State<*>,
    private val captured9: MutableState<*>,
    private val captured10: MutableState<*>,
    private val captured11: MutableState<*>,
    private val captured12: MutableState<*>,
    private val captured13: State<*>,
    private val captured14: State<*>,
    private val captured15: State<*>,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments go to renderScreen in constructor order, and changed is forwarded as received, so
     * the caller's $changed flags reach the screen body unaltered.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Reordering the captured values here changes which state each screen parameter receives.
        with(activity) { renderScreen(captured0, captured1, captured2, captured3, captured4, captured5, captured6, captured7, captured8, captured9, captured10, captured11, captured12, captured13, captured14, captured15, composer, changed) }
    }
}
