// Stand-in for androidx.credentials (served by no registry here): only the members the app calls.
package androidx.credentials

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor
import org.seldetec.theoden8.webspace.PasskeyRequest

interface CredentialManagerCallback<R, E> {
    fun onResult(result: R)
    fun onError(e: E)
}

/**
 * onCreateCredential takes the app's PasskeyRequest here, where the androidx interface takes a
 * CreateCredentialRequest.
 */
interface CredentialProvider {
    fun onCreateCredential(
        context: Context,
        request: PasskeyRequest,
        cancellationSignal: CancellationSignal,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    )

    fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    )
}

class CredentialProviderFactory(context: Context) {
    /** The platform's provider from Android 14 on, where the platform has a credential service. */
    fun getBestAvailableProvider(request: Any): CredentialProvider? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            CredentialProviderFrameworkImpl()
        } else {
            // Below Android 14 this always returns null, while androidx also looks for a Play
            // Services provider bundled with the app.
            null
        }
}

abstract class CreateCredentialResponse

class CreatePublicKeyCredentialResponse(val registrationResponseJson: String) :
    CreateCredentialResponse()

class GetPublicKeyCredentialOption(
    val requestData: Bundle,
    val candidateQueryData: Bundle,
    val allowedProviders: Set<ComponentName>,
)

class GetCredentialRequest(val origin: String?, val credentialOptions: List<GetPublicKeyCredentialOption>)

class GetCredentialResponse(val credential: Any)

class PublicKeyCredential(val authenticationResponseJson: String)
