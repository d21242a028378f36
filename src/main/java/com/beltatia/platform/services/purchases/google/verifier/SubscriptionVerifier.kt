/*
 * Wraps the callback-based receipt check in a suspend call that returns whether a subscription
 * purchase was verified. On a valid receipt it records the purchase, sends success events,
 * acknowledges the purchase and resumes with true. On an invalid receipt or an exception it sends
 * a denied or failed event instead, reports an error to the billing listener unless silent is set,
 * and resumes with false.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class SubscriptionVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
){

    suspend fun validateSubscription(
        compat: PurchaseCompat,
        silent: Boolean,
        fromRestore: Boolean
    ) :Boolean {
        // A suspendCoroutine continuation may resume only once. The verifier must call exactly one
        // listener method exactly once: a second resume throws IllegalStateException, and no call
        // leaves the caller suspended.
        return suspendCoroutine { continuation ->
            receiptVerifier.verifyReceipt(compat, object : ReceiptVerifier.ReceiptValidatorListener{
                override fun onValidReceipt(purchase: PurchaseCompat) {
                    purchasedProductsManager.addPurchase(purchase)
                    eventsSender.sendSuccessEvents(purchase,silent,fromRestore)
                    purchaseAcknowledger.acknowledgePurchase(purchase) {
                        // Success reaches the billing listener for user-started checks and for
                        // restores, but not for silent non-restore checks. For example,
                        // silent=true with fromRestore=true still notifies, while silent=true with
                        // fromRestore=false does not.
                        if (!silent || fromRestore) {
                            billingListener.onPurchaseSuccess(
                                purchase.sku,
                                purchase.orderId,
                                purchase.subscriptionExpireTime
                            )
                        }
                    }
                    // Resumes with true whether or not the acknowledgement lambda, and so
                    // onPurchaseSuccess, has run yet.
                    continuation.resume(true)
                }

                override fun onInvalidReceipt(
                    purchase: PurchaseCompat,
                    errorCode: Int,
                    errorMessage: String
                ) {
                    eventsSender.sendDeniedEvent(purchase, silent, fromRestore, errorCode, errorMessage)
                    // Unlike the success path, errors are hidden whenever silent is set, even
                    // during a restore.
                    if (!silent) {
                        billingListener.onPurchaseError(
                            PurchaseErrorResult(
                                purchase.sku,
                                PurchaseErrorType.RECEIPT_INVALID,
                                errorMessage
                            )
                        )
                    }
                    continuation.resume(false)
                }

                override fun onException(exception: Exception) {
                    // Uses the original compat, because this callback receives no purchase object.
                    eventsSender.sendFailedEvent(compat, silent, fromRestore,exception)
                    if (!silent) {
                        billingListener.onPurchaseError(
                            PurchaseErrorResult(
                                compat.sku,
                                PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                                exception.message ?: "Failed to verify receipt"
                            )
                        )
                    }
                    continuation.resume(false)
                }
            })

        }
    }
}
