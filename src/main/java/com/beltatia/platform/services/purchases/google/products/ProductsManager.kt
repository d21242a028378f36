/*
 * Loads a store's product details and keeps the last loaded ones, to fill purchase flows and to
 * give ProductInfo values.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.beltatia.platform.services.purchases.ProductInfo

internal interface ProductsManager {
    fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String)
    fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String)
    fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<Any>) -> Unit
    )
    fun addProducts(newProducts: List<Any?>)
    fun isEmpty(): Boolean
    fun getProductInfo(productId: String): ProductInfo?
    fun getProductInfoList(): List<ProductInfo>
}
