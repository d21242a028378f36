/*
 * The kinds of purchase error, each with the code that analytics reports.
 */
package com.beltatia.platform.services.purchases

enum class PurchaseErrorType(val errorCode: Int) {
    FAILED(1),
    USER_CANCELED(2),
    PURCHASE_PENDING(3),
    SKU_INVALID(4),
    ALREADY_CONSUMING(5),
    RECEIPT_INVALID(6),
    SIGNATURE_INVALID(7),
    RECEIPT_FAILED_TO_VALIDATE(8)
}
