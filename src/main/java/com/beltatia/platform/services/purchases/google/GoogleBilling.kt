/*
 * GoogleBilling runs store purchases through a Google Play Billing client and fans results out to
 * analytics, listeners and helper managers. Construction starts the connection at once. Work that
 * needs a ready client is either queued on a single background thread or parked by tag until setup
 * succeeds, and then replayed. Purchase requests first make sure product details are loaded:
 * subscription details are fetched, then in-app details, and the request runs only after both
 * succeed. Failed product loads notify the listener and retry without limit. Purchase queries,
 * restores and consumption are handed to helper objects that report back through callbacks.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.IBilling
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GoogleBilling internal constructor(
    private val billingClient: BillingClient,
    private var skuList: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    private val purchaseHandler: UpdatePurchaseHandler,
    private val validator: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper,
    private val productsManager: ProductsManager,
    private val purchaseConsumer: PurchaseConsumer,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager
) : IBilling {

    /**
     * One worker thread, so queued setup and deferred tasks run one at a time in the order they
     * were submitted.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Tasks waiting for the client to become ready, keyed by tag. Re-inserting a tag replaces its
     * task but keeps the tag's first insertion position, so replay order follows first arrival.
     */
    private val pendingOperations = LinkedHashMap<String, Runnable>()

    /**
     * Stays empty until a product load finishes. Purchase queries capture whatever value it holds
     * when they are built.
     */
    private var currencyCode: String = ""

    /**
     * One shared Runnable, reused on each successful setup and by updateInstance. If the client is
     * ready it loads products and then queries existing purchases as a non-restore.
     */
    private val setupListener by lazy {
        Runnable {
            if (isBillingAvailable()) {
                startProductsListUpdate {
                    queryPurchases(false, object : OnQueryPurchasesListener {
                        override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>) {
                            purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false)
                        }
                    })
                }
            }
        }
    }

    /**
     * gameProductId is read through this builder, so replacing it changes the id sent with later
     * purchase queries and analytics.
     */
    private var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY

    init {
        // The connection starts as soon as the object is built. Until setup reports OK, isReady is
        // false and tagged work waits in pendingOperations.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Later tagged calls see isReady false and are parked until the reconnection's
                // setup succeeds.
                Logger.log(this@GoogleBilling, "onBillingServiceDisconnected")
                retryHelper.retryInfinitely("startConnection") { billingClient.startConnection(this) }
            }

            override fun onBillingSetupFinished(result: BillingResult) {

                val code = result.responseCode
                val message = BillingResponse.getByCode(code).label

                Logger.log(this@GoogleBilling, "onBillingSetupFinished resultCode: $message")

                // Any response code other than OK and BILLING_UNAVAILABLE retries the connection,
                // and parked tasks remain queued.
                when (code) {

                    BillingClient.BillingResponseCode.OK -> {
                        retryHelper.resetWaitTime("updateProducts")
                        retryHelper.resetWaitTime("startConnection")

                        // setupListener is queued before the parked tasks. Clearing the map
                        // afterwards keeps any task from being replayed twice.
                        executor.execute(setupListener)

                        for (taskEntry in pendingOperations.entries) {
                            executor.execute(taskEntry.value)
                        }

                        pendingOperations.clear()
                    }

                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        // Only this case reports purchases as disabled, passing the client's debug
                        // message.
                        billingListener.onPurchasesDisabled(result.debugMessage)
                    }

                    else -> retryHelper.retryInfinitely("startConnection") { billingClient.startConnection(this) }
                }
            }
        })
    }

    override fun requestPurchase(sku: String, activity: Activity, gameLocation: String) =
        executeWhenProductsLoaded {
            Logger.log(this@GoogleBilling, "Requesting purchase; sku=$sku")
            try {
                setupPurchase(sku, gameLocation, false)
            } catch (_: ProductNotAvailableException) {
                // setupPurchase has already reported the missing product to analytics and the
                // listener, so this return is silent.
                return@executeWhenProductsLoaded
            }

            val params = BillingFlowParams.newBuilder()

            // Attaches the stored details for this sku to the flow parameters before launch.
            productsManager.setDetails(params, sku)

            launchBillingFlow(sku, activity, params)
        }

    override fun requestSubscription(
        sku: String,
        activity: Activity,
        gameLocation: String,
        idToReplace: String?
    ) =
        executeWhenProductsLoaded {
            Logger.log(this@GoogleBilling, "Requesting subscription; sku=$sku")
            try {
                setupPurchase(sku, gameLocation, true)
            } catch (_: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }

            val params = BillingFlowParams.newBuilder()
            productsManager.setDetails(params, sku)

            // If there was a previous subscription, update it.
            val oldSubscriptionPurchaseToken =
                getPurchase(idToReplace ?: "")?.token ?: ""
            if (oldSubscriptionPurchaseToken.isNotEmpty()) {
                productsManager.setUpdateParams(params, oldSubscriptionPurchaseToken)
            }

            launchBillingFlow(sku, activity, params)
        }

    override fun restorePurchases() {
        executeWhenInitialized("restorePurchases") {
            billingAnalytics.onRestoreRequested()
            Logger.log(this@GoogleBilling, "Restoring purchases")

            // The validator's stored purchases are cleared before the query, so the restore
            // rebuilds them from the store's answer.
            validator.removeAllPurchases()

            queryPurchases(true, object : OnQueryPurchasesListener {
                override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>) {
                    purchaseHandler.handlePurchasesUpdate(resultCode, purchases, true)
                }
            })
        }
    }


    override fun finishTransaction(sku: String, isRestore: Boolean) {
        Logger.log(this, "Finishing transaction for $sku")
        // If no stored purchase matches the sku, nothing is consumed and no event is sent.
        val purchase = getPurchase(sku) ?: return

        purchaseConsumer.consumeProduct(purchase) {
            unfinishedTransactionsManager.removeUnfinishedTransaction(sku)
            // Consumables always count as a success. Other products count only outside a restore,
            // so restoring a non-consumable that is missing from consumableSkus sends no event.
            val shouldSendEvent = sku in purchaseConsumer.consumableSkus || !isRestore
            if (shouldSendEvent) {
                billingAnalytics.onPurchaseSucceeded(sku)
            }
        }
    }

    fun setAdId(adId: String?) {
        validator.adId = adId
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(provider)
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        // A null builder falls back to EMPTY here, but the validator receives the argument as
        // given. The listener then gets the game product id from the new builder.
        payloadBuilder = builder ?: PayloadBuilder.EMPTY
        validator.setPayloadBuilder(builder)
        purchaseUpdated.gameProductId = gameProductId
    }

    override fun getProductsList(): List<ProductInfo> {
        return productsManager.getProductInfoList()
    }

    private fun getProduct(sku: String): ProductInfo? {
        Logger.log(this, "Retrieving product; sku=$sku")
        return productsManager.getProductInfo(sku)
    }

    private fun getPurchase(sku: String): PurchaseCompat? {
        return purchasedProductsManager.getPurchase(sku)
    }


    override fun requestProducts() {
        // The refresh still notifies billingListener, but it has no follow-up work of its own.
        startProductsListUpdate { /** do nothing */ }
    }


    private fun startProductsListUpdate(onUpdateFinished: () -> Unit) {
        // Tagged "updateProducts", so several refreshes requested before setup collapse into one
        // parked task.
        executeWhenInitialized("updateProducts") {
            // With an empty skuList no query is made and onUpdateFinished is not called.
            if (skuList.isNotEmpty()) {
                productsManager.queryProductDetails(
                    billingClient,
                    BillingClient.ProductType.SUBS,
                    skuList,
                ) { subsBillingResult, subsProductDetails ->
                    val code = subsBillingResult.responseCode
                    val message = BillingResponse.getByCode(code).label
                    Logger.log(this@GoogleBilling, "onSkuDetailsResponse(SUBS) resultCode: $message")
                    // A failed SUBS query skips the INAPP query completely.
                    if (code != BillingClient.BillingResponseCode.OK) {
                        handleProductsListUpdateError(subsBillingResult, onUpdateFinished)
                    } else {
                        // INAPP product details are queried once the SUBS ones have arrived
                        productsManager.queryProductDetails(
                            billingClient,
                            BillingClient.ProductType.INAPP,
                            skuList,
                        ) { inAppBillingResult, inAppProductDetails ->
                            val responseCode = inAppBillingResult.responseCode
                            Logger.log(this@GoogleBilling, "onSkuDetailsResponse(INAPP) response code: ${BillingResponse.getByCode(responseCode).label}")
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                retryHelper.resetWaitTime("requestProductsData")
                                // In-app details come first in the combined list, followed by
                                // subscription details.
                                val inAppAndSubscriptionList = inAppProductDetails + subsProductDetails
                                Logger.log(this@GoogleBilling, "Adding products, totalling ${inAppAndSubscriptionList.size} products")
                                productsManager.addProducts(inAppAndSubscriptionList)
                                // The currency code is taken from the first product in
                                // productsList, if there is one.
                                productsList.firstOrNull()?.let {
                                    setCurrencyCode(it.currencyCode)
                                }
                                // Reports the configured skus that have no loaded product. For
                                // example, skuList [a, b, c] with a and c loaded reports [b].
                                billingListener.onProductsUpdateFinished(notLoadedSkus)
                                onUpdateFinished()
                            } else {
                                handleProductsListUpdateError(inAppBillingResult, onUpdateFinished)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun handleProductsListUpdateError(
        result: BillingResult,
        onUpdateFinished: () -> Unit
    ) {
        // The listener is told about each failure, including the retries.
        billingListener.onProductsUpdateFailed("Google SDK failed with code ${result.responseCode}")
        retryHelper.retryInfinitely("requestProductsData") {
            startProductsListUpdate(onUpdateFinished)
        }
    }

    private fun launchBillingFlow(
        sku: String,
        activity: Activity,
        purchaseParams: BillingFlowParams.Builder
    ) {
        Logger.log(this, "Google billing launching purchase")
        // Only the launch result is checked here. An OK result adds nothing further in this
        // method.
        val result = billingClient.launchBillingFlow(activity, purchaseParams.build())

        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPaymentFailed(sku, result.responseCode, result.debugMessage)
            billingListener.onPurchaseError(
                PurchaseErrorResult(
                    sku, PurchaseErrorType.FAILED,
                    "Google SDK Failed with code ${result.responseCode}"
                )
            )
        }
    }

    private fun queryPurchases(isRestore: Boolean, listener: OnQueryPurchasesListener) {
        // The PurchaseQuery is built now, so it keeps the current currencyCode and gameProductId
        // even if it waits in pendingOperations.
        executeWhenInitialized(
            "queryPurchases",
            PurchaseQuery(
                billingClient, billingAnalytics, listener, currencyCode,
                gameProductId, retryHelper, purchasedProductsManager, isRestore
            )
        )
    }

    private fun setupPurchase(sku: String, gameLocation: String, isSubscription: Boolean) {
        val product = getProduct(sku)

        // The purchase start is recorded before the product check, so analytics also sees attempts
        // on skus that are not loaded.
        billingAnalytics.onPurchaseStarted(sku, gameLocation, gameProductId)

        if (product == null) {
            retryHelper.resetWaitTime("updateProducts")
            sendProductNotFoundEvent(sku)
            throw ProductNotAvailableException()
        }

        // Records which sku was requested and whether it is a subscription before the flow
        // launches.
        purchaseUpdated.currentProduct = PurchaseRequestInfo(sku, isSubscription)
    }

    private fun sendProductNotFoundEvent(sku: String) {
        billingAnalytics.onProductNotLoaded(sku)
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                sku, PurchaseErrorType.FAILED,
                "Product $sku not found"
            )
        )
    }

    /** Save [task]  in the pending operations list if the service is not yet initialized */
    private fun executeWhenInitialized(tag: String, task: Runnable) {
        if (isBillingAvailable()) {
            executor.execute(task)
        } else {
            // Only the latest task per tag survives. Two restore calls before setup result in a
            // single restore.
            pendingOperations[tag] = task
        }
    }

    /** Defer [task] until we have loaded all the product info from the store */
    private fun executeWhenProductsLoaded(task: Runnable) {

        // Each call made while no products are loaded starts another product update, and the task
        // runs inside its INAPP callback.
        if (productsManager.isEmpty()) {
            startProductsListUpdate {
                task.run()
            }
        } else {
            task.run()
        }
    }

    private val notLoadedSkus: List<String>
        get() = skuList.filter { sku ->
            productsList.none { it.sku == sku }
        }

    val gameProductId: String?
        get() = payloadBuilder.onPayloadRequested()?.get("__wildlife_platform_productid")

    private fun setCurrencyCode(currencyCode: String) {
        // The stored value and the listener's copy are updated together, so later purchase queries
        // and updates use the same code.
        this.currencyCode = currencyCode
        purchaseUpdated.currencyCode = currencyCode
    }

    override fun updateInstance(
        productsList: List<String>,
        consumablesList: List<String>,
        enabledServicesList: List<String>
    ) {
        skuList = productsList
        purchaseConsumer.consumableSkus = consumablesList
        validator.enabledServices = enabledServicesList
        // The new skus, consumables and services apply to the rerun setup, which does nothing
        // while the client is not ready.
        executor.execute(setupListener)
    }

    private fun isBillingAvailable(): Boolean = billingClient.isReady
}
