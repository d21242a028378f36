/*
 * Turns Play Billing purchases, and a JSON string saved from one, into PurchaseCompat values.
 * mapToDomain wraps a live Purchase and mapFromString rebuilds one from text. Both go through
 * createPurchase, which reads order, package, product, time, state, payload, acknowledgement and
 * token from the purchase's original JSON. mapToString keeps only originalJson, signature and
 * itemType, so a string round trip does not keep gameProductId or the original Purchase, and
 * brings back a currency code only if one is present in the string.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

internal object PurchaseMapper {

    private const val STRINGFIED_ORIGINAL_JSON = "originalJson"
    private const val STRINGFIED_CORRENCY_CODE = "currencyCode"
    private const val STRINGFIED_SIGNATURE = "signature"
    private const val STRINGFIED_ITEM_TYPE = "itemType"

    /**
     * itemType, originalJson and signature are required, and getString throws if any is missing.
     * currencyCode is optional.
     */
    fun mapFromString(stringfiedPurchase: String): PurchaseCompat? {
        return try {
            val jsonObject = JSONObject(stringfiedPurchase)
            val itemType = jsonObject.getString(STRINGFIED_ITEM_TYPE)
            val originalJson = jsonObject.getString(STRINGFIED_ORIGINAL_JSON)
            val signature = jsonObject.getString(STRINGFIED_SIGNATURE)
            val currencyCode = jsonObject.optString(STRINGFIED_CORRENCY_CODE)

            createPurchase(
                signature = signature,
                originalJson = originalJson,
                currencyCode = currencyCode,
                itemType = itemType,
                gameProductId = null,
                originalPurchase = null,
            )
        } catch (e: Exception) {
            // Any failure, whether bad outer JSON, a missing key or bad originalJson, is logged
            // and turned into null rather than thrown.
            Logger.log("WLSStoreKit", "$e")
            null
        }
    }

    /**
     * The product id comes from the live Purchase's first product when there is one, and otherwise
     * from the JSON "productId". The token prefers a "token" key and falls back to
     * "purchaseToken".
     */
    private fun createPurchase(
        signature: String,
        originalJson: String,
        currencyCode: String,
        itemType: String,
        gameProductId: String?,
        originalPurchase: Purchase?,
    ): PurchaseCompat? {
        val jsonObject = try {
            JSONObject(originalJson)
        } catch (e: JSONException) {
            // A malformed originalJson gives null, so callers using mapNotNull drop the purchase
            // without an error.
            return null
        }
        // Fields after the explicit quantity argument keep their declared defaults.
        return PurchaseCompat(
            signature,
            itemType,
            currencyCode,
            jsonObject.optString("orderId") ?: "",
            jsonObject.optString("packageName"),
            originalPurchase?.products?.firstOrNull() ?: jsonObject.optString("productId"),
            jsonObject.optLong("purchaseTime"),
            jsonObject.optInt("purchaseState"),
            jsonObject.optString("developerPayload"),
            jsonObject.optBoolean("acknowledged"),
            jsonObject.optString("token", jsonObject.optString("purchaseToken")),
            originalJson,
            0,
            gameProductId = gameProductId,
            originalPurchase = originalPurchase,
        )
    }

    /**
     * The live Purchase is kept as originalPurchase, and its signature and original JSON feed the
     * shared builder.
     */
    fun mapToDomain(
        purchase: Purchase,
        currencyCode: String,
        itemType: String,
        gameProductId: String? = null,
    ): PurchaseCompat? = createPurchase(
        signature = purchase.signature,
        originalJson = purchase.originalJson,
        currencyCode = currencyCode,
        itemType = itemType,
        gameProductId = gameProductId,
        originalPurchase = purchase,
    )

    /**
     * Kotlin's split with a String argument matches "..." literally, not as a regex. For example,
     * "A..1" becomes "A", and text without ".." is returned whole.
     */
    private fun getOriginalTransactionId(transactionId: String): String {
        return transactionId.split("..")
            .first()
    }

    /**
     * On a JSONException this returns "{}", which mapFromString rejects with null because the
     * required keys are missing.
     */
    fun mapToString(purchase: PurchaseCompat): String {
        return try {
            val jsonObject = JSONObject().apply {
                accumulate(STRINGFIED_ORIGINAL_JSON, purchase.originalJson)
                accumulate(STRINGFIED_SIGNATURE, purchase.signature)
                accumulate(STRINGFIED_ITEM_TYPE, purchase.itemType)
            }
            jsonObject.toString()
        } catch (jsonException: JSONException) {
            Logger.log("WLSStoreKit", "$jsonException")
            "{}"
        }
    }
}
