/*
 * Holds one Google Play purchase for the purchase services. Fields set at construction stay fixed,
 * while the var fields such as retry count, expiry, account and receipt type are updated later.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.ReceiptType

data class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var validationRetryCount: Int,
    var subscriptionExpireTime: Long = 0,
    var isFreeTrial: Boolean = false,
    var account: String = "",
    var isUpgraded: Boolean = false,
    var cancellationDateTime: Long = 0,
    var receiptType : ReceiptType = ReceiptType.PRODUCTION,
    var gameProductId: String? = null,
    private val originalPurchase: Purchase?
){
 /**
  * Order id and token joined by a slash, e.g. "A1" and "t9" give "A1/t9".
  */
 val id: String
  get() = "$orderId/$token"

 /**
  * Equality follows hashCode alone, so two purchases match when orderId, sku and purchaseTime
  * concatenate to the same hash, whatever their token or state.
  */
 override fun equals(other: Any?): Boolean {
  return if (other == null) false else hashCode() == other.hashCode()
 }

 override fun hashCode(): Int {
  return (orderId + sku + purchaseTime).hashCode()
 }

 val isSubscription: Boolean
  get() = itemType == "subs"

 companion object {
    const val PURCHASED = 0
    const val CANCELED = 1
    const val REFUNDED = 2
    const val PENDING = 4
 }
}
