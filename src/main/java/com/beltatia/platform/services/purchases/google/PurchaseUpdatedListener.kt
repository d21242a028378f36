/*
 * Receives the billing library's purchase-flow result and turns each response code into analytics
 * events, an error for BillingListener, or a hand-off to UpdatePurchaseHandler. The callback
 * carries no request context, so the mutable fields must describe the product in flight before the
 * result arrives, and every branch reads currentProduct's sku. Successful results are mapped to
 * domain purchases first. An already-owned result is answered from PurchasedProductsManager's
 * record instead.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

class PurchaseUpdatedListener internal constructor(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseHandler: UpdatePurchaseHandler,
    private val purchasedProductsManager: PurchasedProductsManager
) : PurchasesUpdatedListener {
    var gameProductId: String? = null

    /**
     * Product of the flow in progress: its sku labels every error, and its subscription flag picks
     * the product type for mapping. Until it is replaced, the sku is "unknown".
     */
    var currentProduct: PurchaseRequestInfo =
        PurchaseRequestInfo("unknown", false)

    /**
     * Currency code handed to PurchaseMapper for every purchase in an OK result.
     */
    var currencyCode: String = ""

    /**
     * Fallback for codes with no dedicated error type: analytics gets the raw code and debug
     * message, and the listener gets FAILED with both in the text.
     */
    private fun sendGenericError(sku: String, resultCode: Int, billingResult: BillingResult) {
        billingAnalytics.onPaymentFailed(sku, resultCode, billingResult.debugMessage)
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                currentProduct.sku,
                PurchaseErrorType.FAILED,
                "Failed to make a purchase with code $resultCode and message ${billingResult.debugMessage}"
            )
        )
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val resultCode = billingResult.responseCode
        Logger.log(this, "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(resultCode).label}")
        when (resultCode) {
            // A cancel is counted in analytics and still delivered through onPurchaseError, typed
            // USER_CANCELED.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(
                    this,
                    "onPurchasesUpdated() - user cancelled the purchase flow - skipping"
                )
                billingAnalytics.onPurchaseCanceled(currentProduct.sku)
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.USER_CANCELED,
                        "User canceled the purchase of ${currentProduct.sku}"
                    )
                )
            }

            BillingClient.BillingResponseCode.OK -> {
                // Purchases the mapper returns null for are dropped, and a null purchases list
                // becomes empty. The handler is still called in either case.
                val purchaseList = purchases?.mapNotNull {
                    // Chosen from currentProduct, so every purchase in one callback is mapped as
                    // the requested product's type.
                    val productType =
                        if (currentProduct.isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
                    val purchase =
                        PurchaseMapper.mapToDomain(it, currencyCode, productType, gameProductId)
                    // 4 is the pending state as stored in PurchaseCompat
                    if (purchase?.purchaseState == 4) {
                        // A pending purchase is reported as PURCHASE_PENDING yet stays in the list
                        // passed to the handler, so it takes both paths.
                        billingListener.onPurchaseError(
                            PurchaseErrorResult(
                                purchase.sku,
                                PurchaseErrorType.PURCHASE_PENDING,
                                "The purchase of ${purchase.sku} is waiting for the payment in a later date."
                            )
                        )
                    }
                    purchase
                } ?: emptyList()
                purchaseHandler.handlePurchasesUpdate(resultCode, purchaseList, false)
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                val message = "Item unavailable, please make sure the app is at least in the alpha track and the version code is equal or bigger than the published app. ResultCode: $resultCode"
                Logger.log(this, message)
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.SKU_INVALID,
                        message
                    )
                )
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // No purchase arrives with this code, so the locally recorded purchase for the
                // requested sku is replayed through the handler instead; it fails only when none
                // is recorded.
                val activePurchase = purchasedProductsManager.getPurchase(currentProduct.sku)
                if (activePurchase != null) {
                    billingAnalytics.switchToAlreadyOwnedFlow(activePurchase.sku)
                    purchaseHandler.handlePurchasesUpdate(
                        resultCode,
                        listOf(activePurchase),
                        true,
                        true
                    )
                } else {
                    billingListener.onPurchaseError(
                        PurchaseErrorResult(
                            currentProduct.sku,
                            PurchaseErrorType.FAILED,
                            billingResult.debugMessage
                        )
                    )
                }
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                // Pending is recognized only by this substring of the debug message; other
                // developer errors get the generic failure.
                if (billingResult.debugMessage.contains("pending purchase")) {
                    billingListener.onPurchaseError(
                        PurchaseErrorResult(
                            currentProduct.sku,
                            PurchaseErrorType.PURCHASE_PENDING,
                            billingResult.debugMessage
                        )
                    )
                } else {
                    sendGenericError(currentProduct.sku, resultCode, billingResult)
                }
            }

            else -> {
                sendGenericError(currentProduct.sku, resultCode, billingResult)
            }
        }
    }
}
