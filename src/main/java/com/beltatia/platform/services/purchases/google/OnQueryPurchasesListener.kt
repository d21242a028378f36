/*
 * Told the result of a query of the purchases the user owns.
 */
package com.beltatia.platform.services.purchases.google

internal interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>)
}
