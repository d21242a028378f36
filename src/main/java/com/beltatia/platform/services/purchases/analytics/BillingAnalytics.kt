/*
 * Sends one analytics event through the analytics manager for each step of a purchase, restore or
 * consumption, with the call's arguments as the event's parameters. A null argument is left out.
 */
package com.beltatia.platform.services.purchases.analytics

import com.beltatia.platform.services.analytics.IAnalyticsManager

class BillingAnalytics(private val analyticsManager: IAnalyticsManager) {

    /**
     * Each non-null value becomes its toString text, so the map holds only strings. For example,
     * onPaymentFailed("a", 7, null) sends the parameters sku=a and responseCode=7.
     */
    private fun send(event: String, vararg params: Pair<String, Any?>) {
        // mutableMapOf keeps insertion order, so parameters reach the manager in the order the
        // pairs are given.
        val values = mutableMapOf<String, String>()
        for ((key, value) in params) {
            if (value != null) values[key] = value.toString()
        }
        // The prefix ends with a dot and is joined with no separator. For example, PurchaseStarted
        // becomes catalog.libs.purchases.PurchaseStarted.
        analyticsManager.sendEvent("$EVENT_PREFIX$event", values)
    }

    fun onPurchaseStarted(sku: String, gameLocation: String, gameProductId: String?) =
        send("PurchaseStarted", "sku" to sku, "gameLocation" to gameLocation, "gameProductId" to gameProductId)

    fun onProductNotLoaded(sku: String) = send("ProductNotLoaded", "sku" to sku)

    fun onPurchaseCanceled(sku: String) = send("PurchaseCanceled", "sku" to sku)

    fun onPaymentFailed(sku: String, responseCode: Int, message: String?) =
        send("PaymentFailed", "sku" to sku, "responseCode" to responseCode, "message" to message)

    fun onPaymentSucceeded(sku: String, orderId: String, purchaseTime: Long, gameProductId: String?) =
        send(
            "PaymentSucceeded", "sku" to sku, "orderId" to orderId, "purchaseTime" to purchaseTime,
            "gameProductId" to gameProductId
        )

    fun onPurchaseFailed(sku: String, errorCode: Int, message: String?) =
        send("PurchaseFailed", "sku" to sku, "errorCode" to errorCode, "message" to message)

    fun onPurchaseSucceeded(sku: String) = send("PurchaseSucceeded", "sku" to sku)

    /**
     * The event is named AlreadyOwnedFlow, not after this method.
     */
    fun switchToAlreadyOwnedFlow(sku: String) = send("AlreadyOwnedFlow", "sku" to sku)

    /**
     * No pairs are given, so an empty parameter map is sent.
     */
    fun onRestoreRequested() = send("RestoreRequested")

    fun onRestoreFailed(responseCode: Int, message: String) =
        send("RestoreFailed", "responseCode" to responseCode, "message" to message)

    fun onConsumeRequested(sku: String, gameProductId: String?) =
        send("ConsumeRequested", "sku" to sku, "gameProductId" to gameProductId)

    fun onConsumeSucceeded(sku: String) = send("ConsumeSucceeded", "sku" to sku)

    fun onConsumeFailed(sku: String, errorCode: Int, message: String) =
        send("ConsumeFailed", "sku" to sku, "errorCode" to errorCode, "message" to message)

    companion object {
        private const val EVENT_PREFIX = "catalog.libs.purchases."
    }
}
