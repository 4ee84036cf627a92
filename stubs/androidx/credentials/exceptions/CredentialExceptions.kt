// Stand-in for androidx.credentials (served by no registry here): only the exceptions the app uses.
package androidx.credentials.exceptions

/**
 * These exceptions carry no type string, unlike the androidx exceptions, which each carry one.
 */
open class CreateCredentialException(message: String?) : Exception(message)

/** No credential provider is configured. */
class CreateCredentialProviderConfigurationException(message: String?) :
    CreateCredentialException(message)

open class GetCredentialException(message: String?) : Exception(message)

/** No credential provider is configured. */
class GetCredentialProviderConfigurationException(message: String?) :
    GetCredentialException(message)
