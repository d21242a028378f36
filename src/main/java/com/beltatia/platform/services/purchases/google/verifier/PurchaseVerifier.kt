/*
 * Turns the receipt verifier's callback into a suspending Boolean result, and on each outcome
 * records events and may notify the billing listener. A valid receipt records the purchase, sends
 * success events and starts acknowledgement, while invalid or failing receipts send denied or
 * failed events. The isSubscription flag decides whether errors reach the billing listener, so
 * subscription failures are reported only as events.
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

internal class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {
    /**
     * Returns true only from onValidReceipt. suspendCoroutine allows a single resume, so the
     * verifier must call exactly one listener method, exactly once; a second resume would throw.
     */
    suspend fun validatePurchase(purchase: PurchaseCompat, isSubscription: Boolean, skipIncrement: Boolean): Boolean =
        suspendCoroutine { continuation ->
            receiptVerifier.verifyReceipt(
                purchase,
                object : ReceiptVerifier.ReceiptValidatorListener {
                    override fun onInvalidReceipt(
                        purchase: PurchaseCompat,
                        errorCode: Int,
                        errorMessage: String
                    ) {
                        // The isRestored field takes the isSubscription value.
                        eventsSender.sendDeniedEvent(
                            purchase = purchase,
                            isRestored = isSubscription,
                            skipIncrement = skipIncrement,
                            errorCode = errorCode,
                            errorMsg = errorMessage
                        )
                        // Subscription purchases get no error callback; only the denied event
                        // above records the rejection.
                        if (!isSubscription) {
                            billingListener.onPurchaseError(
                                PurchaseErrorResult(
                                    productId = purchase.sku,
                                    type = PurchaseErrorType.RECEIPT_INVALID,
                                    message = errorMessage
                                )
                            )
                        }
                        continuation.resume(false)
                    }

                    override fun onException(exception: Exception) {
                        eventsSender.sendFailedEvent(purchase, isSubscription, skipIncrement, exception)
                        if (!isSubscription) {
                            // If the exception has no message, a fixed fallback text is used.
                            billingListener.onPurchaseError(
                                PurchaseErrorResult(
                                    productId = purchase.sku,
                                    type = PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                                    message = exception.message ?: "Failed to verify receipt"
                                )
                            )
                        }
                        continuation.resume(false)
                    }

                    override fun onValidReceipt(purchase: PurchaseCompat) {
                        purchasedProductsManager.addPurchase(purchase)
                        eventsSender.sendSuccessEvents(purchase, isSubscription, skipIncrement)
                        // The success callback fires only after acknowledgement completes, and
                        // only for one-off purchases or when skipIncrement is set. A subscription
                        // with skipIncrement false gets events but no callback.
                        purchaseAcknowledger.acknowledgePurchase(purchase) {
                            if (!isSubscription || skipIncrement) {
                                billingListener.onPurchaseSuccess(purchase.sku, purchase.orderId, purchase.subscriptionExpireTime)
                            }
                        }
                        // Resumes right after starting acknowledgement, so a true result does not
                        // mean the purchase has been acknowledged yet.
                        continuation.resume(true)
                    }
                }
            )
        }
}
