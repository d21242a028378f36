/*
 * The purchases verified in this run, one per sku; a later purchase of the same sku replaces the
 * earlier one.
 */
package com.beltatia.platform.services.purchases.google

internal class PurchasedProductsManager {

    private val purchases = LinkedHashMap<String, PurchaseCompat>()

    @Synchronized
    fun getPurchase(sku: String): PurchaseCompat? = purchases[sku]

    @Synchronized
    fun addPurchase(purchase: PurchaseCompat) {
        purchases[purchase.sku] = purchase
    }

    @Synchronized
    fun removePurchase(purchase: PurchaseCompat) {
        purchases.remove(purchase.sku)
    }

    @Synchronized
    fun clearPurchases() = purchases.clear()

    @Synchronized
    fun getPurchasedProducts(): List<PurchaseCompat> = purchases.values.toList()
}
