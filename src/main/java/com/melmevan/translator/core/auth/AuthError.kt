/*
 * Names each failure kind a Google sign-in attempt can report.
 */
package com.melmevan.translator.core.auth

enum class AuthError { CANCELLED, NO_ACCOUNT, GOOGLE, SERVER, NETWORK, NO_TOKEN }
