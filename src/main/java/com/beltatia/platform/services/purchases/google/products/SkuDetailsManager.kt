/*
 * Follows the same contract as the ProductDetails-based manager but uses the older SkuDetails API.
 * Details are fetched by querySkuDetailsAsync, stored by addProducts, and later used to fill a
 * purchase builder or produce ProductInfo values. The query itself caches nothing, so lookups
 * return null or empty until addProducts has run.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

internal class SkuDetailsManager : ProductsManager {
    /**
     * Keyed by sku; each addProducts call replaces the whole map.
     */
    private var products: Map<String, SkuDetails> = emptyMap()

    override fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String) {
        // An unknown id leaves the builder unchanged, with no error.
        products[productId]?.let { skuDetails ->
            purchaseParams.setSkuDetails(skuDetails)
        }
    }

    /**
     * Always time-prorates when replacing the subscription behind oldPurchaseToken.
     */
    override fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String) {
        purchaseParams.setSubscriptionUpdateParams(

            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build()
        )
    }

    override fun queryProductDetails(
        billingClient: BillingClient,
        @BillingClient.SkuType itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<Any>) -> Unit
    ) {
        // Sends the whole id list as one query under a single type.
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(productIdList)
            .setType(itemType)
            .build()

        // The billing library may deliver a null list; callers always get a list.
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            listener(billingResult, skuDetailsList ?: emptyList())
        }
    }

    override fun addProducts(newProducts: List<Any?>) {
        // Each element must be a SkuDetails, or the cast throws. A repeated sku keeps the last
        // element.
        this.products = newProducts
            .map { it as SkuDetails }
            .associateBy { it.sku }
    }

    override fun isEmpty(): Boolean {
        return products.isEmpty()
    }

    override fun getProductInfo(productId: String): ProductInfo? {
        return products[productId]?.toProductInfo()
    }

    override fun getProductInfoList(): List<ProductInfo> {
        return products.values.map { it.toProductInfo() }
    }
}
