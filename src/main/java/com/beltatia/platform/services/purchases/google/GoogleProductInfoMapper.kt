/*
 * Converts Play Billing product records, both the old SkuDetails and the newer ProductDetails,
 * into the shared ProductInfo model. For ProductDetails, the price source is chosen by product
 * type through helpers that return a PriceInfo.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductType

internal fun SkuDetails.toProductInfo() =
    ProductInfo(
        productId = sku,
        price = price,
        microsPrice = priceAmountMicros,
        title = title,
        isoCurrencyCode = priceCurrencyCode
    )

internal fun ProductDetails.toProductInfo(): ProductInfo {
    // Any type not mapped to SUBSCRIPTION, including unknown ones, reads the one-time offer.
    val priceInfo = when (ProductType.mapType(productType)) {
        ProductType.SUBSCRIPTION -> getSubsPrice()
        else -> getInAppPrice()
    }
    return ProductInfo(
        productId = productId,
        price = priceInfo.price,
        microsPrice = priceInfo.microsPrice,
        title = title,
        isoCurrencyCode = priceInfo.currencyCode
    )
}

private fun ProductDetails.getInAppPrice(): PriceInfo {
    // With no one-time offer, the fields fall back to empty strings and 0 micros.
    val price = oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
    val microsPrice = oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
    val currencyCode = oneTimePurchaseOfferDetails?.priceCurrencyCode.orEmpty()
    return PriceInfo(price, microsPrice, currencyCode)
}

private fun ProductDetails.getSubsPrice(): PriceInfo {
    val pricingPhases = subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList ?: emptyList()
    // Only the first offer is read, and any phase priced 0, such as a free trial, is skipped; with
    // phases [0, 4990000] the second wins, and if every phase is 0 the fields stay empty and 0.
    val pricingPhase = pricingPhases.firstOrNull { it.priceAmountMicros != FREE_TRIAL_PRICE }
    val price = pricingPhase?.formattedPrice.orEmpty()
    val microsPrice = pricingPhase?.priceAmountMicros ?: 0L
    val currencyCode = pricingPhase?.priceCurrencyCode.orEmpty()
    return PriceInfo(price, microsPrice, currencyCode)
}

private const val FREE_TRIAL_PRICE = 0L
