/*
 * Signs a user in with Google in two steps: Credential Manager supplies a Google ID token for the
 * built-in web client ID, then that token is posted as JSON to the backend's auth route, whose
 * reply is turned into a session. Failures along the way are mapped to an AuthError and returned
 * as Err rather than thrown, except coroutine cancellation, which propagates. With no client ID
 * configured, both steps are skipped and a fixed dev session is returned.
 */
package com.melmevan.translator.core.auth

import android.app.Activity

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import com.melmevan.translator.BuildConfig

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Google ID token -> POST {server}/auth/google -> session. */
object GoogleAuth {

    suspend fun signIn(activity: Activity): GoogleAuthResult {
        val clientId = BuildConfig.GOOGLE_WEB_CLIENT_ID
        if (clientId.isBlank()) {
            // Dev/preview fallback when no Web client ID configured.
            return GoogleAuthResult.Ok(GoogleSession("dev", "dev", "dev@local", false))
        }
        // Catch order matters: the cancellation and no-credential exceptions are subtypes of
        // GetCredentialException, so they must come first, and CancellationException must precede
        // the catch-all Exception or it would be swallowed.
        val idToken = try {
            getGoogleIdToken(activity, clientId)
        } catch (e: GetCredentialCancellationException) {
            return GoogleAuthResult.Err(AuthError.CANCELLED)
        } catch (e: NoCredentialException) {
            return GoogleAuthResult.Err(AuthError.NO_ACCOUNT)
        } catch (e: GetCredentialException) {
            // Credential Manager rejected the request. Show the real reason.
            return GoogleAuthResult.Err(AuthError.GOOGLE, "[${e.type}] ${e.message ?: ""}".trim())
        } catch (e: CancellationException) {
            // The caller's scope was cancelled: that is no sign-in failure, so it goes on up.
            throw e
        } catch (e: Exception) {
            // Uses the exception's message, or its class name when the message is null.
            return GoogleAuthResult.Err(AuthError.GOOGLE, e.message ?: e.javaClass.simpleName)
        } ?: return GoogleAuthResult.Err(AuthError.NO_TOKEN)

        // Reached only with a non-null token, since a null result has already returned NO_TOKEN.
        return postToBackend(idToken)
    }

    /**
     * Returns null when the chosen credential is not a Google ID token credential; Credential
     * Manager errors are thrown to signIn, which maps them.
     */
    private suspend fun getGoogleIdToken(activity: Activity, webClientId: String): String? {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(false)   // show the chooser even if already authorized
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val manager = CredentialManager.create(activity)
        // Suspends while the account chooser is shown, until the user picks or the request fails.
        val result = manager.getCredential(activity, request)
        val credential = result.credential
        return if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } else null
    }

    /**
     * Runs OkHttp's blocking call on the IO dispatcher; any exception, including unparsable JSON
     * in a successful reply, becomes NETWORK.
     */
    private suspend fun postToBackend(idToken: String): GoogleAuthResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("id_token", idToken)
                .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url("${"https://api.server.example:3001/".trimEnd('/')}/auth/google")
                .post(body).build()
            // use closes the response once its body has been read.
            OkHttpClient().newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // Detail keeps the status code and at most 180 body characters, e.g. "401 "
                    // followed by the error text.
                    GoogleAuthResult.Err(AuthError.SERVER, "${resp.code} ${text.take(180)}")
                } else {
                    // optString yields empty strings for missing tokens; a missing user object
                    // gives an empty email and a false purchase flag.
                    val root = JSONObject(text)
                    val user = root.optJSONObject("user")
                    GoogleAuthResult.Ok(
                        GoogleSession(
                            accessToken = root.optString("access_token"),
                            refreshToken = root.optString("refresh_token"),
                            email = user?.optString("email") ?: "",
                            inappPurchase = user?.optBoolean("inapp_purchase", false) ?: false
                        )
                    )
                }
            }
        } catch (e: Exception) {
            GoogleAuthResult.Err(AuthError.NETWORK, e.message ?: e.javaClass.simpleName)
        }
    }
}
