// Stand-in for the device's credential service and its passkey provider (a sign-in service, not
// rebuilt here). It answers on the executor it is given, from the request it is handed: a create
// registers an id derived from rp.id and user.name; a get asserts the first allowed id.
package androidx.credentials

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.json.JSONObject
import org.seldetec.theoden8.webspace.PasskeyRequest

class CredentialProviderFrameworkImpl : CredentialProvider {

    override fun onCreateCredential(
        context: Context,
        request: PasskeyRequest,
        cancellationSignal: CancellationSignal,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // The cancellation signal is never consulted here, whereas the androidx provider passes it
        // to the platform so that a cancel ends the request.
        val outcome = runCatching {
            val json = JSONObject(request.credentialData.getString(REQUEST_JSON)!!)
            val id = credentialId(json.getJSONObject("rp").getString("id"), json.getJSONObject("user").getString("name"))
            JSONObject().put("id", id).put("rawId", id).put("type", "public-key").toString()
        }
        executor.execute {
            outcome.fold(
                { callback.onResult(CreatePublicKeyCredentialResponse(it)) },
                { callback.onError(CreateCredentialException(it.message)) },
            )
        }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val outcome = runCatching {
            val json = JSONObject(request.credentialOptions.first().requestData.getString(REQUEST_JSON)!!)
            val allowed = json.optJSONArray("allowCredentials")
            // A missing or empty allowCredentials fails here, while a real provider can still
            // offer discoverable passkeys.
            if (allowed == null || allowed.length() == 0) throw GetCredentialException("no credential")
            val id = allowed.getJSONObject(0).getString("id")
            val response = JSONObject().put("challenge", json.getString("challenge"))
            JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response).toString()
        }
        executor.execute {
            outcome.fold(
                { callback.onResult(GetCredentialResponse(PublicKeyCredential(it))) },
                { callback.onError(it as? GetCredentialException ?: GetCredentialException(it.message)) },
            )
        }
    }

    private fun credentialId(rpId: String, userName: String): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest("$rpId\n$userName".toByteArray()),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )

    private companion object {
        const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
    }
}
