/*
 * How the verification server judged a receipt.
 */
package com.beltatia.platform.services.purchases.google.verifier

internal enum class VerifierResultCode {
    SUCCESS, FAILURE, KEEP_TRYING
}
