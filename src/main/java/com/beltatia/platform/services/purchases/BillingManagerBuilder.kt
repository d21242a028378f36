/*
 * Collects the products, consumables, enabled receipt services and payload builder, then builds a
 * BillingManager on Google Play billing with everything it takes: the Play billing client with
 * pending purchases enabled, the listener wrapped to report on the main thread, product details,
 * one retry helper for every operation, the acknowledger and consumer, the receipt verifier with
 * the device id and model, and the purchase handlers that join them.
 */
package com.beltatia.platform.services.purchases

import android.content.Context
import android.os.Build
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.GoogleBilling
import com.beltatia.platform.services.purchases.google.InternalGoogleBillingListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.UpdatePurchaseHandler
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import java.util.concurrent.Executors

/**
 * Each with method replaces the earlier value and returns this builder, so calls chain in any
 * order. Only build reads the values. Each build call makes a fresh set of billing objects,
 * including its own scheduled executor.
 */
class BillingManagerBuilder(private val settings: BillingManagerSettings) {

    private var useGoogle = false
    private var products: List<String> = emptyList()
    private var consumables: List<String> = emptyList()
    /**
     * The enabled services are passed only to the ReceiptVerifier.
     */
    private var enabledServices: List<String> = emptyList()
    /**
     * Defaults to PayloadBuilder.EMPTY, whose payload is null, so build always has a non-null
     * builder to install.
     */
    private var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY
    private var debug = false

    fun withGoogle(): BillingManagerBuilder {
        useGoogle = true
        return this
    }

    /**
     * Stores the caller's list reference rather than a copy of the elements.
     */
    fun withProducts(products: List<String>): BillingManagerBuilder {
        this.products = products
        return this
    }

    fun withConsumables(consumables: List<String>): BillingManagerBuilder {
        this.consumables = consumables
        return this
    }

    fun withEnabledServices(enabledServices: List<String>): BillingManagerBuilder {
        this.enabledServices = enabledServices
        return this
    }

    fun withPayloadBuilder(payloadBuilder: PayloadBuilder): BillingManagerBuilder {
        this.payloadBuilder = payloadBuilder
        return this
    }

    fun withDebug(debug: Boolean): BillingManagerBuilder {
        this.debug = debug
        return this
    }

    fun build(): BillingManager {
        // check throws IllegalStateException with this message when withGoogle was never called,
        // before any billing object or executor is made.
        check(useGoogle) { "No store selected: call withGoogle()" }
        val activity = settings.activity
        // This one preferences file is handed to both the unfinished-transactions manager and the
        // receipt verifier.
        val sharedPrefs = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val billingAnalytics = BillingAnalytics(settings.analyticsManager)
        // The listener from the settings is wrapped together with the billing analytics. The
        // wrapper, not the raw listener, is what the handlers, verifiers, updated listener and
        // GoogleBilling below receive.
        val billingListener = InternalGoogleBillingListener(settings.billingListener, billingAnalytics)
        // This single RetryHelper, on its own single-thread scheduled executor, is shared by the
        // receipt verifier, acknowledger, consumer and GoogleBilling.
        val retryHelper = RetryHelper(Executors.newSingleThreadScheduledExecutor())
        val purchasedProductsManager = PurchasedProductsManager()
        val unfinishedTransactionsManager = UnfinishedTransactionsManager(sharedPrefs)
        // enabledServices and debug are read as they stand when build runs, so later with calls do
        // not change a manager that is already built.
        val receiptVerifier = ReceiptVerifier(
            sharedPrefs, ReceiptVerifierServer(), settings.deviceId, Build.MODEL,
            enabledServices, debug, null, null, retryHelper
        )
        val purchaseAcknowledger = PurchaseAcknowledger(retryHelper)
        // Only the consumer receives the consumables list, while the products list goes to
        // GoogleBilling.
        val purchaseConsumer = PurchaseConsumer(consumables, billingAnalytics, purchasedProductsManager, retryHelper)
        val eventsSender = VerifierEventsSender(settings.analyticsManager)
        // Both verifiers get the same receipt verifier, listener, events sender, acknowledger and
        // PurchasedProductsManager. Subscriptions and one-time purchases therefore update one
        // shared purchased-products record.
        val purchaseHandler = UpdatePurchaseHandler(
            billingAnalytics,
            billingListener,
            SubscriptionVerifier(receiptVerifier, billingListener, eventsSender, purchasedProductsManager, purchaseAcknowledger),
            PurchaseVerifier(receiptVerifier, billingListener, eventsSender, purchasedProductsManager, purchaseAcknowledger),
            receiptVerifier,
            purchasedProductsManager,
            unfinishedTransactionsManager
        )
        // This listener must exist before the billing client, because the client builder takes it
        // through setListener. GoogleBilling receives the same instance later.
        val purchaseUpdated = PurchaseUpdatedListener(billingAnalytics, billingListener, purchaseHandler, purchasedProductsManager)
        val billingClient = BillingClient.newBuilder(activity)
            .setListener(purchaseUpdated)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // The acknowledger feeds the verifiers, which feed the handler, this listener and then the
        // client, so it cannot take the client in its constructor. It gets the client here as a
        // property, and the consumer gets it the same way.
        purchaseAcknowledger.billingClient = billingClient
        purchaseConsumer.billingClient = billingClient

        // GoogleBilling receives the same client, listener, handler, verifier and retry helper
        // instances that are wired into the objects above, along with the products list.
        val billing = GoogleBilling(
            billingClient, products, billingAnalytics, billingListener, purchaseUpdated, purchaseHandler,
            receiptVerifier, purchasedProductsManager, retryHelper, ProductDetailsManager(), purchaseConsumer,
            unfinishedTransactionsManager
        )
        // Installs the collected payload builder, which is PayloadBuilder.EMPTY unless
        // withPayloadBuilder was called.
        billing.setPayloadBuilder(payloadBuilder)
        return BillingManager(billing)
    }

    companion object {
        /**
         * The name of the preferences file that build opens from the activity.
         */
        private const val SHARED_PREFERENCES = "BillingManager"
    }
}
