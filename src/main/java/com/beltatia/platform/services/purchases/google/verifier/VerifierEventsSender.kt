/*
 * Sends an analytics event for each receipt verification outcome: verified, denied or failed to
 * verify, with the purchase, the restore and skip-increment flags and the error.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseCompat

/**
 * Each call builds a fresh parameter map through purchaseParams and adds the outcome's keys with
 * `+`, which returns a new map, so one event's keys never leak into the next.
 */
internal class VerifierEventsSender(private val analyticsManager: IAnalyticsManager) {

    /**
     * Every value is text. The flags and the retry count go through toString, so isRestored false
     * is sent as "false". The key "gameProductId" is added only when the purchase has one;
     * otherwise it is absent rather than empty.
     */
    private fun purchaseParams(purchase: PurchaseCompat, isRestored: Boolean, skipIncrement: Boolean) =
        mutableMapOf(
            "sku" to purchase.sku,
            "orderId" to purchase.orderId,
            "isRestored" to isRestored.toString(),
            "skipIncrement" to skipIncrement.toString(),
            "validationRetryCount" to purchase.validationRetryCount.toString()
        ).apply { purchase.gameProductId?.let { put("gameProductId", it) } }

    /**
     * The event name is the prefix plus "ReceiptVerified". The receipt type is sent by its name.
     */
    fun sendSuccessEvents(purchase: PurchaseCompat, isRestored: Boolean, skipIncrement: Boolean) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}ReceiptVerified",
            purchaseParams(purchase, isRestored, skipIncrement) + ("receiptType" to purchase.receiptType.name)
        )
    }

    /**
     * The error code is sent as decimal text under "errorCode", and errorMsg is sent under
     * "message".
     */
    fun sendDeniedEvent(purchase: PurchaseCompat, isRestored: Boolean, skipIncrement: Boolean, errorCode: Int, errorMsg: String) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}ReceiptDenied",
            purchaseParams(purchase, isRestored, skipIncrement) + mapOf("errorCode" to errorCode.toString(), "message" to errorMsg)
        )
    }

    /**
     * The message falls back to exception.toString() when the exception has none, so "message" is
     * never null.
     */
    fun sendFailedEvent(purchase: PurchaseCompat, isRestored: Boolean, skipIncrement: Boolean, exception: Exception) {
        analyticsManager.sendEvent(
            "${EVENT_PREFIX}ReceiptVerificationFailed",
            purchaseParams(purchase, isRestored, skipIncrement) + ("message" to (exception.message ?: exception.toString()))
        )
    }

    companion object {
        /**
         * Put in front of each event name, e.g. "catalog.libs.purchases.ReceiptDenied".
         */
        private const val EVENT_PREFIX = "catalog.libs.purchases."
    }
}
