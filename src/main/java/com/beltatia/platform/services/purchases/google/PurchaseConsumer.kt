/*
 * Consumes purchased consumable products through the Play billing client and retries failed
 * consumes without limit. In consumeProduct, SKUs not listed in consumableSkus succeed at once.
 * The rest pass a synchronized step that records the token to drop duplicate requests, then go to
 * consumeAsync. Its listener clears the token and either removes the stored purchase and calls
 * onSuccess or schedules a retry. billingClient must be assigned before any consume.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal class PurchaseConsumer(
    internal var consumableSkus: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper
) {
    /**
     * Tokens with a consume in flight; an entry lives from consume until its listener runs.
     */
    private val tokensToBeConsumed: MutableSet<String> = mutableSetOf()
    lateinit var billingClient: BillingClient
    private fun isNonConsumable(sku: String): Boolean {
        return !consumableSkus.contains(sku)
    }

    fun consumeProduct(purchase: PurchaseCompat, onSuccess: () -> Unit) {
        // Anything not in consumableSkus counts as non-consumable and reports success without
        // calling Play.
        if (isNonConsumable(purchase.sku)) {
            onSuccess()
            return
        }
        billingAnalytics.onConsumeRequested(purchase.sku, purchase.gameProductId)
        Logger.log(this, "Consuming product; sku=" + purchase.sku)
        consume(purchase, onSuccess)
    }

    @Synchronized
    private fun consume(purchase: PurchaseCompat, onSuccess: () -> Unit) {
        if (isAlreadyConsuming(purchase.sku, purchase.token)) return
        tokensToBeConsumed.add(purchase.token)
        // Reset only for a fresh request; retries from the listener bypass consume and keep the
        // current wait.
        retryHelper.resetWaitTime("consumePurchase")
        val onConsumeListener = getConsumeListener(purchase, onSuccess)
        consumePurchase(purchase.token, onConsumeListener)
    }

    private fun consumePurchase(
        purchaseToken: String,
        onConsumeListener: ConsumeResponseListener
    ) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.consumeAsync(params, onConsumeListener)
    }

    private fun getConsumeListener(
        purchase: PurchaseCompat,
        onSuccess: () -> Unit
    ): ConsumeResponseListener {
        return ConsumeResponseListener { billingResult, _ ->
            Logger.log(
                purchase,
                "onConsumeResponse resultCode: " + BillingResponse.getByCode(billingResult.responseCode).label
            )
            // Cleared on every response, success or not, so a later consumeProduct for the same
            // token is accepted again.
            tokensToBeConsumed.remove(purchase.token)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchasedProductsManager.removePurchase(purchase)
                billingAnalytics.onConsumeSucceeded(purchase.sku)
                onSuccess()
            } else {
                Logger.log(purchase, "consume failed reason:" + billingResult.debugMessage)
                // Each retry builds a new listener for the same purchase and onSuccess, and only
                // an OK response calls onSuccess.
                retryHelper.retryInfinitely("consumePurchase") {
                    consumePurchase(purchase.token, getConsumeListener(purchase, onSuccess))
                }
            }
        }
    }

    private fun isAlreadyConsuming(sku: String, purchaseToken: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            // A duplicate is reported to analytics as a failed consume, while the first request
            // keeps running.
            billingAnalytics.onConsumeFailed(
                sku, PurchaseErrorType.ALREADY_CONSUMING.errorCode,
                "Already scheduled to be consumed"
            )
            return true
        }
        return false
    }
}
