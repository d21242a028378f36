/*
 * Wraps a BillingListener so that every callback is logged and then re-posted to the main thread
 * before it reaches the wrapped listener. Each call therefore returns at once, and the wrapped
 * listener runs later on the main looper, in posting order. Purchase errors are also reported to
 * billing analytics.
 */
package com.beltatia.platform.services.purchases.google

import android.os.Handler
import android.os.Looper
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal class InternalGoogleBillingListener(
    private val wrappedListener: BillingListener,
    private val billingAnalytics: BillingAnalytics
) : BillingListener {
    /**
     * Bound to the main looper, so posts from any thread run in order on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onPaymentOk(sku: String, orderId: String) {
        Logger.log(this, "onPaymentOk")
        // The lambda captures sku and orderId and delivers them unchanged once the main thread
        // runs it.
        mainHandler.post { wrappedListener.onPaymentOk(sku, orderId) }
    }

    override fun onProductsUpdateFailed(errorReason: String) {
        Logger.log(this, "onProductsUpdateFailed; errorReason=$errorReason")
        mainHandler.post { wrappedListener.onProductsUpdateFailed(errorReason) }
    }

    override fun onProductsUpdateFinished(skusNotLoaded: List<String>) {
        Logger.log(this, "onProductsUpdateFinished; ${skusNotLoaded.size} skus not loaded")
        mainHandler.post { wrappedListener.onProductsUpdateFinished(skusNotLoaded) }
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        Logger.log(this, "onPurchaseError; errorReason=${result.errorMessage}")
        mainHandler.post { wrappedListener.onPurchaseError(result) }
        // Runs at once on the calling thread, so analytics may record the failure before the
        // wrapped listener sees it.
        billingAnalytics.onPurchaseFailed(result.sku, result.type.errorCode, result.errorMessage)
    }

    override fun onPurchaseSuccess(sku: String, orderId: String, expirationDate: Long) {
        Logger.log(this, "onPurchaseSuccess")
        mainHandler.post { wrappedListener.onPurchaseSuccess(sku, orderId, expirationDate) }
    }

    override fun onPurchasesDisabled(errorReason: String) {
        Logger.log(this, "onPurchasesDisabled; errorReason=$errorReason")
        mainHandler.post { wrappedListener.onPurchasesDisabled(errorReason) }
    }

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>) {
        Logger.log(this, "onPurchasesRestoreFinished; success=$success")
        mainHandler.post { wrappedListener.onPurchasesRestoreFinished(success, purchases) }
    }
}
