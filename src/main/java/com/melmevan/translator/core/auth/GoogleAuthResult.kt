/*
 * Carries a sign-in outcome: a session, or an error code with optional detail.
 */
package com.melmevan.translator.core.auth

sealed interface GoogleAuthResult {
    data class Ok(val session: GoogleSession) : GoogleAuthResult
    data class Err(val code: AuthError, val detail: String? = null) : GoogleAuthResult
}
