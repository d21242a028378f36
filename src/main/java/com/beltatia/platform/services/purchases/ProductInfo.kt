/*
 * A store product as the game sees it: its sku, display name, formatted price, currency and price
 * in micros.
 */
package com.beltatia.platform.services.purchases

class ProductInfo(
    productId: String,
    val price: String,
    val microsPrice: Long,
    title: String,
    isoCurrencyCode: String
) {
    val sku: String = productId
    val name: String = title
    val currencyCode: String = isoCurrencyCode
}
