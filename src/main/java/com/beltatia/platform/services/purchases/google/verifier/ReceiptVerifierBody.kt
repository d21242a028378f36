/*
 * The receipt as it is posted to the verification server: the Play purchase, the device and the
 * game's payload.
 */
package com.beltatia.platform.services.purchases.google.verifier

internal data class ReceiptVerifierBody(
    val developerPayload: String,
    val itemType: String,
    val orderId: String,
    val originalJson: String,
    val packageName: String,
    val signature: String,
    val sku: String,
    val token: String,
    val currencyCode: String,
    val price: String,
    val fiu: String,
    val adId: String?,
    val deviceModel: String,
    val payload: Map<String, String>?,
    val customPlayerId: String?
)
