/*
 * Acknowledges Play purchases through a BillingClient and then runs a caller callback.
 * Unacknowledged purchases in state 0 are sent to the client. On failure, RetryHelper loops back
 * into the same entry point until a call succeeds, while purchases that need nothing complete at
 * once.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.core.Logger

internal class PurchaseAcknowledger(
    private val retryHelper: RetryHelper
) {

    /**
     * Must be assigned before acknowledgePurchase is called, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    fun acknowledgePurchase(
        purchase: PurchaseCompat,
        onPurchaseAcknowledged: () -> Unit
    ) {
        // A purchase that is already acknowledged, or in any other state, skips the client call
        // and invokes the callback synchronously.
        if (!purchase.isAcknowledged && purchase.purchaseState == 0) {
            Logger.log(this, "acknowledging purchase ${purchase.sku}")
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.token)
                .build()

            val listener = AcknowledgePurchaseResponseListener { result ->
                handleAcknowledgeResult(purchase, result, onPurchaseAcknowledged)
            }
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener)
        } else {
            onPurchaseAcknowledged()
        }
    }

    private fun handleAcknowledgeResult(purchase: PurchaseCompat, result: BillingResult, onPurchaseAcknowledged: () -> Unit) {
        val responseCode = result.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Logger.log(this, "purchase acknowledged: ${purchase.sku}")
            // Uses the same key as the retry below, which ties this success to that retry
            // sequence.
            retryHelper.resetWaitTime("acknowledgePurchase")
            onPurchaseAcknowledged()
        } else {
            retryHelper.retryInfinitely("acknowledgePurchase") {
                retryAcknowledgePurchase(purchase, onPurchaseAcknowledged)
            }
        }
    }

    private fun retryAcknowledgePurchase(purchase: PurchaseCompat, onPurchaseAcknowledged: () -> Unit) {
        // Re-enters with the same purchase object, so the state check runs again before the
        // request is resent.
        acknowledgePurchase(purchase, onPurchaseAcknowledged)
    }

}
