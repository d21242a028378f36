/*
 * Turns a Google Play purchase update into validation calls and a restore result.
 * handlePurchasesUpdate checks the result code, then starts one async job for each purchase in
 * state 0. Each job reports the payment as OK and then validates it. Validation hands
 * subscriptions to the subscription verifier. Other purchases are added straight to the purchased
 * products only when their id is already verified, their sku is not unfinished and the item is not
 * already owned; all others go to the purchase verifier. When every job is done, a restore reports
 * success only if no job returned false.
 */
package com.beltatia.platform.services.purchases.google

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class UpdatePurchaseHandler internal constructor(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager
) {

    /**
     * onPaymentOk fires before validation, so the listener hears of the payment even when
     * validation later returns false.
     */
    private suspend fun processOKPurchase(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean): Boolean {
        billingListener.onPaymentOk(purchase.sku, purchase.orderId)
        return validate(purchase, isPurchaseRestore, isAlreadyOwned)
    }

    private fun sendPaymentSucceededEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        if (!isPurchaseRestore)
            billingAnalytics.onPaymentSucceeded(purchase.sku, purchase.orderId, purchase.purchaseTime, purchase.gameProductId)
    }

    /**
     * Validates a purchase, either accepting an already verified one directly or handing it to the matching verifier
     *
     * @param purchase Object containing purchase information
     * @return True if purchase was successful
     */
    private suspend fun validate(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean): Boolean {

        val sku = purchase.sku

        // Subscriptions go straight to the subscription verifier
        if (purchase.isSubscription) {
            unfinishedTransactionsManager.saveUnfinishedTransaction(sku)
            sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            return subscriptionVerifier.validateSubscription(purchase, isPurchaseRestore, isAlreadyOwned)
        }

        // This is read before the sku is saved below, so it only reflects a sku left unfinished by
        // an earlier attempt.
        val isTransactionUnfinished = unfinishedTransactionsManager.getUnfinishedTransactions().contains(sku)
        // Check if purchase was already verified
        val verifiedPurchasesList = receiptVerifier.verifiedPurchases

        if (verifiedPurchasesList.isNotEmpty()) {

            for (verifiedPurchase in verifiedPurchasesList) {

                if (verifiedPurchase.id == purchase.id) {
                    // For example, if the id matches but the sku is still unfinished or the item
                    // is already owned, the loop breaks and the purchase goes through full
                    // verification below.
                    if (!isTransactionUnfinished && !isAlreadyOwned) {
                        purchasedProductsManager.addPurchase(purchase)
                        return true
                    }
                    break
                }
            }
        }

        // The sku is recorded before the verifier runs, so an interrupted verification leaves a
        // record that the unfinished check above will see next time.
        unfinishedTransactionsManager.saveUnfinishedTransaction(sku)
        sendPaymentSucceededEvent(purchase, isPurchaseRestore)
        return purchaseVerifier.validatePurchase(purchase, isPurchaseRestore, isAlreadyOwned)
    }


    fun handlePurchasesUpdate(
        resultCode: Int,
        purchasesList: List<PurchaseCompat>,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean = false
    ) {
        Logger.log(this, "handlePurchasesUpdate resultCode: ${BillingResponse.getByCode(resultCode).label}")
        // A nonzero code is ignored when isAlreadyOwned is true, so owned items are still
        // processed. Outside a restore, a failure reports nothing.
        if (resultCode != 0 && !isAlreadyOwned) {
            if (isPurchaseRestore) {
                billingAnalytics.onRestoreFailed(resultCode, "failed")
                billingListener.onPurchasesRestoreFinished(false, emptyList())
            }
            return
        }

        // Handle purchases in parallel
        CoroutineScope(Dispatchers.Unconfined).launch {
            val purchaseJobList = ArrayList<Deferred<Boolean>>()
            for (purchase in purchasesList)
                // Purchases in any other state are skipped and do not count toward the restore
                // result.
                if (purchase.purchaseState == 0)
                    purchaseJobList.add(async { processOKPurchase(purchase, isPurchaseRestore, isAlreadyOwned) })

            // Await for all Jobs to be completed
            val purchaseJobResultList = purchaseJobList.awaitAll()
            // Updates for already-owned items never report that a restore has finished.
            if (isPurchaseRestore && !isAlreadyOwned) {
                // With no state-0 purchases the result list is empty and contains no false, so the
                // restore reports success with whatever the manager already holds.
                if (!purchaseJobResultList.contains(false))
                    billingListener.onPurchasesRestoreFinished(true, purchasedProductsManager.getPurchasedProducts())
                else
                    billingListener.onPurchasesRestoreFinished(false, emptyList())
            }
        }
    }
}
