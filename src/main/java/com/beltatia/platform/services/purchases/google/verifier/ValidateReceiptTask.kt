/*
 * Runs one receipt verification request on the IO dispatcher and turns the server's answer into a
 * listener callback or a retry request. startTask launches the job, and server.verify returns a
 * result code. SUCCESS checks the response signature against an embedded key before copying
 * subscription details onto the purchase. KEEP_TRYING and exceptions hand a RetryInfo to onRetry,
 * and FAILURE reports an invalid receipt. The shared SyncData finished flag keeps late answers
 * from being reported once the sync is done, and cancelTask cancels the running job.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ValidateReceiptTask(
    private val server: ReceiptVerifierServer,
    private val serverAddress: String,
    private val enabledServices: List<String>,
    private val body: ReceiptVerifierBody,
    private val purchase: PurchaseCompat,
    private val sync: SyncData,
    private val listener: ReceiptVerifier.ReceiptValidatorListener,
    private val onRetry: (RetryInfo) -> Unit
) {

    companion object {
        /**
         * Base64 public key given to Security.generatePublicKey to check the server's response
         * signature.
         */
        private const val SECURITY_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0eFzYnYo8RvfdI7tBmk65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPEIAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x7wh/7QENw9OzoMvdeOD0AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe9EN4Q52KsCLpiMj1UAInoIF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O5RLQIDAQAB"
    }

    /**
     * The last launched job, kept so cancelTask can cancel it; it is null before startTask.
     */
    private var task: Job? = null

    private fun isSignatureValid(result: ReceiptVerifierResponse): Boolean {
        return try {
            val publicKey = Security.generatePublicKey(SECURITY_KEY)
            val signedData: String = purchase.run {
                // Concatenates token, sku, purchase signature and server timestamp with no
                // separators, so the server must sign exactly the same string.
                val signedData = token + sku + signature + result.timestamp
                val expireTimestamp = result.subscriptionExpireTimestampSec
                // Expiry seconds are appended only when positive. For example, token "a", sku "b",
                // signature "c", timestamp 5 and expiry 9 give "abc59", while expiry 0 gives
                // "abc5".
                if (expireTimestamp > 0) "$signedData$expireTimestamp" else signedData
            }
            Security.verify(publicKey, signedData, result.signature)
        } catch (e: Exception) {
            // Security.verify catches its own errors, so only failures from building the key or
            // the signed string land here.
            Logger.warn(this, e)
            onRetry(RetryInfo(sync, purchase, listener))
            false
        }
    }

    fun cancelTask() {
        task?.cancel()
    }

    fun startTask() {
        task = CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = server.verify(serverAddress, enabledServices, body)
                // A task sharing this SyncData may already have finished, and then this answer is
                // dropped without any callback.
                if (sync.finished) return@launch
                when (result.code) {
                    VerifierResultCode.SUCCESS -> {
                        // Marked finished before the signature check, so a response with a bad
                        // signature also ends the sync.
                        sync.finished = true
                        result.response?.let { response ->
                            if (isSignatureValid(response)) {
                                purchase.run {
                                    if (isSubscription && response.subscriptionExpireTimestampSec > 0L) {
                                        // The server sends seconds and the purchase holds
                                        // milliseconds, so 1700000000 becomes 1700000000000.
                                        subscriptionExpireTime = response.subscriptionExpireTimestampSec * 1000
                                    }
                                    isFreeTrial = response.isFreeTrial
                                    account = response.account
                                    isUpgraded = response.isUpgraded
                                    cancellationDateTime = response.cancellationDateTime
                                    receiptType = ReceiptType.mapType(response.receiptType)
                                }
                                listener.onValidReceipt(purchase)
                            } else {
                                listener.onInvalidReceipt(
                                    purchase,
                                    PurchaseErrorType.SIGNATURE_INVALID.errorCode,
                                    "Signature did not match."
                                )
                            }
                        }
                    }
                    // Leaves finished false so that a retried task can still report a result.
                    VerifierResultCode.KEEP_TRYING -> onRetry(RetryInfo(sync, purchase, listener))
                    VerifierResultCode.FAILURE -> {
                        sync.finished = true
                        listener.onInvalidReceipt(
                            purchase,
                            result.errorCode ?: 0,
                            result.errorMessage ?: "The receipt for ${purchase.orderId} was considered invalid."
                        )
                    }
                }
            } catch (e: Exception) {
                // A cancelled task stops here: its cancellation is not retried.
                if (e is CancellationException) throw e
                Logger.warn(this, e)
                // Network or parsing errors from server.verify lead to a retry instead of a
                // listener callback.
                onRetry(RetryInfo(sync, purchase, listener))
            }
        }
    }

    /**
     * As an inner class, each RetryInfo also keeps a reference to the ValidateReceiptTask that
     * created it.
     */
    inner class RetryInfo(
        val sync: SyncData,
        val purchase: PurchaseCompat,
        val listener: ReceiptVerifier.ReceiptValidatorListener
    )
}
