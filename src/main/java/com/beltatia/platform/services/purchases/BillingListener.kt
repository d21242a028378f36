/*
 * Told of the outcome of each billing request: products loaded or not, payments, purchases and
 * their errors, restores, and billing being unavailable.
 */
package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.purchases.google.PurchaseCompat

interface BillingListener {
    fun onPaymentOk(sku: String, orderId: String)
    fun onProductsUpdateFailed(errorReason: String)
    fun onProductsUpdateFinished(skusNotLoaded: List<String>)
    fun onPurchaseError(result: PurchaseErrorResult)
    fun onPurchaseSuccess(sku: String, orderId: String, expirationDate: Long)
    fun onPurchasesDisabled(errorReason: String)
    fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>)
}
