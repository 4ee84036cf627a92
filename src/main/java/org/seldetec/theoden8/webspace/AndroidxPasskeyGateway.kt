/*
 * Implements PasskeyGateway by turning a request JSON, an origin and a client data hash into
 * androidx.credentials create or get requests, and hands them to the best available credential
 * provider. Both operations fill two bundles with the same subtype, JSON and hash. They check the
 * JSON, then map the provider's asynchronous result to a PasskeyOutcome for the reply lambda.
 * Provider callbacks run on the activity's main executor, which is looked up lazily on first use.
 * Bad input throws IllegalArgumentException at once, while a missing provider is reported through
 * reply as a failure.
 */
package org.seldetec.theoden8.webspace

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CredentialProviderFactory
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import java.util.concurrent.Executor
import org.json.JSONObject

/// Passkey backend built on androidx.credentials.
class AndroidxPasskeyGateway(private val activity: Activity) : PasskeyGateway {

    // Executor on which the credential provider delivers its callbacks.
    private val executor: Executor by lazy { ContextCompat.getMainExecutor(activity) }

    /**
     * Registers a new passkey; on success reply gets the provider's registration response JSON,
     * otherwise a failure code.
     */
    override fun create(
        requestJson: String,
        origin: String,
        clientDataHash: ByteArray,
        signal: CancellationSignal,
        reply: (PasskeyOutcome) -> Unit
    ) {
        // Parse the user entry from the request.
        val user = try {
            // getJSONObject and getString throw when "user" or "name" is missing or JSON parsing
            // fails, and the catch turns every such case into the same user.name message.
            val userObj = JSONObject(requestJson).getJSONObject("user")
            // isNull is true both for an explicit JSON null and for an absent key, so
            // {"user":{"name":"a"}} yields PasskeyUser("a", null).
            PasskeyUser(
                userObj.getString("name"),
                if (userObj.isNull("displayName")) null
                else userObj.getString("displayName")
            )
        } catch (e: Exception) {
            throw IllegalArgumentException("user.name must be defined in requestJson")
        }

        // The same request data goes into both bundle slots.
        val primaryOptions = Bundle().apply {
            putString(
                "androidx.credentials.BUNDLE_KEY_SUBTYPE",
                "androidx.credentials.BUNDLE_VALUE_SUBTYPE_CREATE_PUBLIC_KEY_CREDENTIAL_REQUEST"
            )
            putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", requestJson)
            putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", clientDataHash)
        }
        val secondaryOptions = Bundle().apply {
            putString(
                "androidx.credentials.BUNDLE_KEY_SUBTYPE",
                "androidx.credentials.BUNDLE_VALUE_SUBTYPE_CREATE_PUBLIC_KEY_CREDENTIAL_REQUEST"
            )
            putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", requestJson)
            putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", clientDataHash)
        }
        // The primary bundle becomes credentialData and the secondary becomes candidateQueryData;
        // displayInfo and origin travel with them to the provider.
        val request = PasskeyRequest()
        request.credentialData = primaryOptions
        request.candidateQueryData = secondaryOptions
        request.displayInfo = user
        request.origin = origin

        // Auto-select and prefer-immediately-available are both set to false on the primary
        // bundle, but the secondary bundle only gets the auto-select flag.
        primaryOptions.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false)
        primaryOptions.putBoolean(
            "androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS", false
        )
        secondaryOptions.putBoolean(
            "androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false
        )

        // Reject empty or malformed request JSON.
        if (requestJson.isEmpty()) {
            throw IllegalArgumentException("requestJson must not be empty, and must be a valid JSON")
        }
        try {
            // Parsed only to check the JSON, and the result is thrown away; any parse failure
            // becomes the IllegalArgumentException below.
            JSONObject(requestJson)
        } catch (e: Exception) {
            throw IllegalArgumentException("requestJson must not be empty, and must be a valid JSON")
        }

        val callback =
            object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                override fun onResult(result: CreateCredentialResponse) {
                    // Only a CreatePublicKeyCredentialResponse counts as success; any other
                    // response subtype gives the failure code "UNREADABLE".
                    reply(
                        when (result) {
                            is CreatePublicKeyCredentialResponse ->
                                PasskeyOutcome.Success(result.registrationResponseJson)
                            // Unsupported response type.
                            else -> PasskeyOutcome.Failure("UNREADABLE")
                        }
                    )
                }

                // Provider errors pass through createCode, so reply only ever sees the code
                // string, never the exception.
                override fun onError(e: CreateCredentialException) {
                    reply(PasskeyOutcome.Failure(createCode(e)))
                }
            }

        // getBestAvailableProvider returns null when no provider fits the request; that case is
        // handled below instead of being thrown.
        val provider: CredentialProvider? =
            CredentialProviderFactory(activity).getBestAvailableProvider(request)
        if (provider == null) {
            // Goes through the same callback, so reply gets createCode of a configuration
            // exception, just as a provider-side error would arrive.
            callback.onError(
                CreateCredentialProviderConfigurationException(
                    "createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"
                )
            )
            // Returning here also lets the compiler smart-cast provider to non-null for the call
            // below.
            return
        }
        // The caller's CancellationSignal is passed on, so cancelling it can end the provider
        // operation, which then reports through the callback on the main executor.
        provider.onCreateCredential(activity, request, signal, executor, callback)
    }

    /**
     * Asserts an existing passkey; on success reply gets the provider's authentication response
     * JSON, otherwise a failure code.
     */
    override fun get(
        requestJson: String,
        origin: String,
        clientDataHash: ByteArray,
        signal: CancellationSignal,
        reply: (PasskeyOutcome) -> Unit
    ) {
        // Stays empty unless the JSON check below passes, so the request never carries an
        // unchecked option.
        val options = mutableListOf<GetPublicKeyCredentialOption>()
        val primaryOptions = Bundle().apply {
            putString(
                "androidx.credentials.BUNDLE_KEY_SUBTYPE",
                "androidx.credentials.BUNDLE_VALUE_SUBTYPE_GET_PUBLIC_KEY_CREDENTIAL_OPTION"
            )
            putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", requestJson)
            putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", clientDataHash)
        }
        val secondaryOptions = Bundle().apply {
            putString(
                "androidx.credentials.BUNDLE_KEY_SUBTYPE",
                "androidx.credentials.BUNDLE_VALUE_SUBTYPE_GET_PUBLIC_KEY_CREDENTIAL_OPTION"
            )
            putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", requestJson)
            putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", clientDataHash)
        }
        // Wraps both bundles into one public-key option; it is built before validation but only
        // used after it.
        val getPublicKeyCredentialOption = GetPublicKeyCredentialOption(
            primaryOptions, secondaryOptions, emptySet()
        )

        // Reject empty or malformed request JSON.
        if (requestJson.isEmpty()) {
            throw IllegalArgumentException("requestJson must not be empty, and must be a valid JSON")
        }
        try {
            JSONObject(requestJson)
            // Added only after parsing succeeds, so when the request is built it holds exactly
            // this one option.
            options.add(getPublicKeyCredentialOption)
        } catch (e: Exception) {
            throw IllegalArgumentException("requestJson must not be empty, and must be a valid JSON")
        }

        // toList makes a read-only copy of the list for the request.
        val request = GetCredentialRequest(origin, options.toList())
        val callback =
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    reply(
                        if (credential is PublicKeyCredential) {
                            PasskeyOutcome.Success(credential.authenticationResponseJson)
                        } else {
                            // Unsupported credential type.
                            PasskeyOutcome.Failure("UNREADABLE")
                        }
                    )
                }

                override fun onError(e: GetCredentialException) {
                    // Provider errors pass through getCode, the counterpart of createCode on the
                    // create path.
                    reply(PasskeyOutcome.Failure(getCode(e)))
                }
            }

        val provider: CredentialProvider? =
            CredentialProviderFactory(activity).getBestAvailableProvider(request)
        if (provider == null) {
            // A missing provider is turned into a configuration exception and sent through the
            // callback, so reply gets a failure code instead of an exception.
            callback.onError(
                GetCredentialProviderConfigurationException(
                    "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"
                )
            )
            return
        }
        // Same handoff as in create: the signal allows cancellation, and results arrive on the
        // main executor.
        provider.onGetCredential(activity, request, signal, executor, callback)
    }
}
