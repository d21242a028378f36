/*
 * The verification server's answer for a valid receipt, signed over the purchase and its
 * timestamp.
 */
package com.beltatia.platform.services.purchases.google.verifier

internal data class ReceiptVerifierResponse(
    val timestamp: Long,
    val signature: String,
    val subscriptionExpireTimestampSec: Long,
    val isFreeTrial: Boolean,
    val account: String,
    val isUpgraded: Boolean,
    val cancellationDateTime: Long,
    val receiptType: String
)
