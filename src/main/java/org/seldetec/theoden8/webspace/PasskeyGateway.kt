/*
 * Sets the contract between the passkey channel and a credential backend. The plugin calls create
 * or get with the page's request, origin and client-data hash, then turns the single reply into a
 * Dart result. Failures travel as short codes: createCode and getCode map a missing-provider
 * configuration to UNAVAILABLE and every other failure to FAILED. PasskeyRequest and PasskeyUser
 * hold a create request in the shape the credential provider consumes.
 */
package org.seldetec.theoden8.webspace

import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException

/** A passkey backend: each call replies once with its outcome. */
interface PasskeyGateway {
    /**
     * An IllegalArgumentException thrown synchronously from create or get is caught by
     * PasskeyPlugin and reported as INVALID_REQUEST, so bad input can be rejected by throwing
     * instead of replying.
     */
    fun create(
        requestJson: String,
        origin: String,
        clientDataHash: ByteArray,
        signal: CancellationSignal,
        reply: (PasskeyOutcome) -> Unit
    )

    fun get(
        requestJson: String,
        origin: String,
        clientDataHash: ByteArray,
        signal: CancellationSignal,
        reply: (PasskeyOutcome) -> Unit
    )
}

sealed class PasskeyOutcome {
    /** The provider's response JSON. */
    data class Success(val json: String) : PasskeyOutcome()

    /** A short code for Dart. */
    data class Failure(val code: String) : PasskeyOutcome()
}

data class PasskeyUser(val name: String, val displayName: String?)

/** A create request as the credential provider takes it. */
class PasskeyRequest {
    /**
     * These three are lateinit: reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var credentialData: Bundle
    lateinit var candidateQueryData: Bundle
    lateinit var displayInfo: PasskeyUser
    var origin: String? = null
}

/** The code of a failed create: UNAVAILABLE when no provider is configured. */
fun createCode(e: CreateCredentialException): String =
    if (e is CreateCredentialProviderConfigurationException) "UNAVAILABLE" else "FAILED"

/** The code of a failed get: UNAVAILABLE when no provider is configured. */
fun getCode(e: GetCredentialException): String =
    if (e is GetCredentialProviderConfigurationException) "UNAVAILABLE" else "FAILED"
