/*
 * Runs interactive Google sign-in and routes the outcome: a success stores the returned tokens,
 * email and purchase flag through tiers, while a failure becomes an error toast built from the
 * localized strings.
 */
package com.melmevan.translator

import androidx.compose.runtime.MutableState
import com.melmevan.translator.core.auth.AuthError
import com.melmevan.translator.core.auth.GoogleAuth
import com.melmevan.translator.core.auth.GoogleAuthResult
import com.melmevan.translator.ui.ToastKind

// ---- interactive Google sign-in ----

// Saves the session on success, toasts the failure reason otherwise, then clears the busy flag.
internal suspend fun signInWithGoogle(activity: MainActivity, loginBusy: MutableState<Boolean>) {
    when (val result = GoogleAuth.signIn(activity)) {
        is GoogleAuthResult.Ok -> {
            val s = result.session
            activity.tiers.saveSession(s.accessToken, s.refreshToken, s.email, s.inappPurchase)
        }
        is GoogleAuthResult.Err -> {
            // A null detail becomes empty text, so the Google, server and network messages then
            // show only their prefix.
            val err = result.detail.orEmpty()
            val message = when (result.code) {
                AuthError.CANCELLED -> activity.uiStrings.authCancelled
                AuthError.NO_ACCOUNT -> activity.uiStrings.authNoAccount
                AuthError.NO_TOKEN -> activity.uiStrings.authNoToken
                AuthError.GOOGLE -> "Google: $err"
                AuthError.SERVER -> activity.uiStrings.authServerPrefix + err
                AuthError.NETWORK -> activity.uiStrings.authNetworkPrefix + err
            }
            activity.toast("${activity.uiStrings.loginFailed}\n$message", ToastKind.ERROR)
        }
    }
    // Reached after either result branch, so the busy flag clears whether sign-in succeeded or
    // failed.
    loginBusy.value = false
}
