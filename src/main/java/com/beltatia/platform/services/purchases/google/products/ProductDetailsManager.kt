/*
 * Keeps the Play Billing ProductDetails last loaded for a set of product ids, and uses them to
 * fill purchase-flow builders and to produce ProductInfo values. queryProductDetails only fetches
 * the details and hands the raw list to the listener. Nothing is cached until that list is passed
 * to addProducts, so setDetails, getProductInfo and getProductInfoList return nothing useful
 * before then.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

internal class ProductDetailsManager : ProductsManager {
    /**
     * Keyed by productId; each addProducts call replaces the whole map rather than merging into
     * it.
     */
    private var products: Map<String, ProductDetails> = emptyMap()

    override fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String) {
        // An id absent from the map leaves the builder unchanged, with no error raised.
        products[productId]?.let { productDetails ->
            purchaseParams.setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(productDetails)
                        .apply { productDetails.subscriptionOfferDetails?.firstOrNull()?.let { setOfferToken(it.offerToken) } }
                        .build()
                )
            )
        }
    }

    override fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String) {
        // Replacing the subscription identified by oldPurchaseToken always uses time proration.
        purchaseParams.setSubscriptionUpdateParams(
            BillingFlowParams.SubscriptionUpdateParams
                .newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build()
        )
    }

    override fun queryProductDetails(
        billingClient: BillingClient,
        @BillingClient.ProductType itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<Any>) -> Unit
    ) {
        // Builds one query entry per id, all sharing itemType; for example, two ids give a
        // two-element product list in a single request.
        val products = productIdList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(itemType)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            listener(billingResult, productDetailsList)
        }
    }

    override fun addProducts(newProducts: List<Any?>) {
        // Every element must be a ProductDetails, or the cast throws, and a null element throws
        // too. When two elements share a productId, the later one wins.
        this.products = newProducts
            .map { it as ProductDetails }
            .associateBy { it.productId }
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
