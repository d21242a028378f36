/*
 * Why a purchase of a product failed: the error's type and a message.
 */
package com.beltatia.platform.services.purchases

class PurchaseErrorResult(productId: String, val type: PurchaseErrorType, message: String) {
    val sku: String = productId
    val errorMessage: String = message
}
