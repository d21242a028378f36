/*
 * Play billing's response codes with readable labels for the logs. An unknown code maps to
 * UNKNOWN.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Internal, so it can be used only inside this module. Each entry pairs a Play billing response
 * code with a label for the logs.
 */
internal enum class BillingResponse(val code: Int, val label: String) {
    NETWORK_ERROR(BillingResponseCode.NETWORK_ERROR, "Network error"),
    SERVICE_TIMEOUT(BillingResponseCode.SERVICE_TIMEOUT, "Service timeout"),
    FEATURE_NOT_SUPPORTED(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported"),
    SERVICE_DISCONNECTED(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"),
    OK(BillingResponseCode.OK, "OK"),
    USER_CANCELED(BillingResponseCode.USER_CANCELED, "User canceled"),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE, "Service unavailable"),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable"),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable"),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR, "Developer error"),
    ERROR(BillingResponseCode.ERROR, "Error"),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
    /**
     * Int.MIN_VALUE only gives this entry a code. getByCode returns UNKNOWN through its fallback
     * for every code that no entry above matches.
     */
    UNKNOWN(Int.MIN_VALUE, "Unknown");

    companion object {
        @JvmStatic
        fun getByCode(code: Int): BillingResponse = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
