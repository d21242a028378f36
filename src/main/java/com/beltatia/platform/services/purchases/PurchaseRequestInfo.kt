/*
 * The product a purchase flow was started for, and whether it is a subscription.
 */
package com.beltatia.platform.services.purchases

data class PurchaseRequestInfo(val sku: String, val isSubscription: Boolean)
