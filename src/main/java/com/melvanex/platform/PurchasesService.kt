/*
 * Drives a BillingManager on behalf of a Flutter plugin and relays its callbacks to Flutter.
 * initialize must run first: until then billingManager is null and every request call does
 * nothing. As the BillingListener, this class turns each billing callback into a map with an
 * "event" name and sends it through the EventChannel sink. Successful purchases are finished with
 * the flag false, and restored ones with true. The context is cast to Activity, so it must be one.
 */
package com.melvanex.platform

import android.app.Activity
import android.content.Context
import android.util.Log
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.BillingManager
import com.beltatia.platform.services.purchases.BillingManagerBuilder
import com.beltatia.platform.services.purchases.BillingManagerSettings
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import io.flutter.plugin.common.EventChannel

class PurchasesService(
    private val context: Context,
    private val analyticsManager: AnalyticsManager,
    private val eventSink: EventChannel.EventSink?
) : BillingListener {

    /**
     * This stays null until initialize runs. Every use goes through ?., so calls made earlier are
     * silently dropped.
     */
    private var billingManager: BillingManager? = null

    fun initialize(
        itemIdList: List<String>,
        consumableItemIdList: List<String>?,
        enabledServices: List<String>,
        startPurchaseTimeout: Int,
        deviceId: String
    ) {
        // A context that isn't an Activity throws ClassCastException here.
        val settings = BillingManagerSettings(context as Activity, analyticsManager, this, deviceId)
        // A null consumable list becomes an empty list. The payload builder returns an empty map
        // until setPayload replaces it.
        this.billingManager = BillingManagerBuilder(settings)
            .withGoogle()
            .withProducts(itemIdList)
            .withConsumables(consumableItemIdList ?: emptyList())
            .withEnabledServices(enabledServices)
            .withPayloadBuilder(object : PayloadBuilder() { override fun onPayloadRequested(): Map<String, String> = emptyMap() })
            .withDebug(false)
            .build()
    }

    fun requestProducts() {
        billingManager?.requestProducts()
    }

    fun restorePurchases() {
        billingManager?.restorePurchases()
    }

    fun setPayload(keys: List<String>, values: List<String>) {
        // zip pairs the lists by position and stops at the shorter one. For keys [a, b, c] and
        // values [1, 2], the payload is {a=1, b=2}. For duplicate keys, toMap keeps the last
        // value.
        val payload = keys.zip(values).toMap()
        // The map is captured once, so every later payload request returns these same entries.
        billingManager?.setPayloadBuilder(object : PayloadBuilder() {
            override fun onPayloadRequested(): Map<String, String> = payload
        })
    }

    fun buyProduct(itemId: String, placement: String) {
        Log.d("PurchasesService", "buyProduct called with itemId: $itemId, placement: $placement")
        billingManager?.requestPurchase(itemId, context as Activity, placement)
    }

    /**
     * Finishes by product id with the flag false, the same call onPurchaseSuccess makes.
     */
    fun finishTransaction(productId: String, transactionId: String) {
        billingManager?.finishTransaction(productId, false)
    }

    fun getProductsList(): String {
        // Returns an empty string when the manager isn't initialized or the list is null. For
        // example, a microsPrice of 4990000 becomes 4.99 in the last field.
        val products = billingManager?.getProductsList()
        // Each product as "name;sku;price;currency;price in units", products separated by "|"
        return products?.joinToString("|") { product: ProductInfo ->
            "${product.name};${product.sku};${product.price};${product.currencyCode};${(product.microsPrice.toDouble() / 1_000_000)}"
        } ?: ""
    }

    /**
     * The transaction is finished here before Flutter is told, so it gets finished even when there
     * is no sink.
     */
    override fun onPurchaseSuccess(sku: String, orderId: String, expirationDate: Long) {
        Log.d("PurchasesService", "onPurchaseSuccess called with sku: $sku, orderId: $orderId, expirationDate: $expirationDate")
        billingManager?.finishTransaction(sku, false)
        val eventData = mapOf(
            "event" to "purchases_onPurchaseComplete",
            "productId" to sku,
            "transactionId" to orderId,
            "expirationDate" to expirationDate
        )
        eventSink?.success(eventData)
    }

    /**
     * The error message text is sent under errorCode, with the domain "purchase".
     */
    override fun onPurchaseError(result: PurchaseErrorResult) {
        Log.d("PurchasesService", "onPurchaseError called with sku: ${result.sku}, errorMessage: ${result.errorMessage}")
        val errorData = mapOf(
            "event" to "purchases_onPurchaseError",
            "productId" to result.sku,
            "errorCode" to result.errorMessage,
            "errorDomain" to "purchase"
        )
        eventSink?.success(errorData)
    }

    /**
     * Restored purchases are finished only when the restore succeeded. The event is sent in both
     * cases, with the list of restored skus, which may be empty.
     */
    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>) {
        if (success) {
            purchases.forEach {
                billingManager?.finishTransaction(it.sku, true)
            }
        }
        eventSink?.success(mapOf("event" to "purchases_onRestoreComplete", "success" to success, "restoredPurchases" to purchases.map { it.sku }))
    }

    /**
     * A product load failure is reported with the domain "products", which keeps it apart from
     * purchase and restore errors.
     */
    override fun onProductsUpdateFailed(errorReason: String) {
        eventSink?.success(mapOf("event" to "purchases_onProductLoadError", "errorCode" to errorReason, "errorDomain" to "products"))
    }

    override fun onProductsUpdateFinished(skusNotLoaded: List<String>) {
        val data = mapOf("event" to "purchases_onProductsLoaded", "notLoadedSkus" to skusNotLoaded)
        if (eventSink == null) {
            Log.e("PurchasesService", "EventSink is null when trying to send products loaded event")
            return
        }
        eventSink.success(data)
    }

    /**
     * This only logs and sends nothing to Flutter.
     */
    override fun onPaymentOk(sku: String, orderId: String) {
        Log.d("PurchasesService", "onPaymentOk called with sku: $sku, orderId: $orderId")
    }

    /**
     * Flutter receives disabled purchases as a restore error with the domain "restore".
     */
    override fun onPurchasesDisabled(errorReason: String) {
        eventSink?.success(mapOf("event" to "purchases_onRestoreError", "errorCode" to errorReason, "errorDomain" to "restore"))
    }
}
