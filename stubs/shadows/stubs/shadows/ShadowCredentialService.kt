// Stand-in for the device's credential service (Google sign-in), which Robolectric doesn't
// provide. It answers a Google ID option with a Google ID token credential for the account that
// the setting "stub.google.account" names (an unsigned JWT whose payload holds the email and the
// option's client id), or fails as "no credential" for the value "none" and as "cancelled" for
// "cancel".
package stubs.shadows

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(android.credentials.CredentialManager::class)
class ShadowCredentialService {
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = System.getProperty("stub.google.account", "user@example.com")
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            when {
                account == "cancel" -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled"))
                account == "none" || option == null ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account"))
                else -> {
                    val clientId = option.credentialRetrievalData
                        .getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID").orEmpty()
                    val token = GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken(account, clientId)).build()
                    callback.onResult(GetCredentialResponse(Credential(token.type, token.data)))
                }
            }
        }
    }

    private fun idToken(email: String, audience: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(JSONObject().put("email", email).put("aud", audience).put("sub", email).toString().toByteArray())
        return "$header.$body."
    }
}
