/*
 * The billing entry point that BillingManagerBuilder builds. Each call is handed to the store's
 * billing.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import com.beltatia.platform.services.purchases.google.GoogleBilling

/**
 * The constructor is internal, so code outside this module gets an instance from
 * BillingManagerBuilder.build, which supplies the GoogleBilling.
 */
class BillingManager internal constructor(private val billing: GoogleBilling) {

    fun requestProducts() = billing.requestProducts()

    fun restorePurchases() = billing.restorePurchases()

    /**
     * A null payloadBuilder is passed on to GoogleBilling as it is. The builder itself never
     * passes null, because it defaults to PayloadBuilder.EMPTY.
     */
    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) = billing.setPayloadBuilder(payloadBuilder)

    fun requestPurchase(sku: String, activity: Activity, placement: String) =
        billing.requestPurchase(sku, activity, placement)

    fun finishTransaction(sku: String, isRestore: Boolean) = billing.finishTransaction(sku, isRestore)

    fun getProductsList(): List<ProductInfo> = billing.getProductsList()
}
