/*
 * Tokens, email and purchase flag held after a successful sign-in.
 */
package com.melmevan.translator.core.auth

data class GoogleSession(
    val accessToken: String,
    val refreshToken: String,
    val email: String,
    val inappPurchase: Boolean
)
