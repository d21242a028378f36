/*
 * Loads the purchases the user owns from Play Billing, first in-app products and then
 * subscriptions if the device supports them, and blocks the calling thread until both are done.
 * run resets the backoff and calls queryPurchases. That method turns each async callback into a
 * suspending call and joins the results. It then clears purchasedProductsManager and reports the
 * list to the listener. Any failed query, in restore mode, is reported to analytics first; in
 * every mode it is retried with no limit through retryHelper under the key "queryPastPurchases".
 * The monitor on the instance stops overlapping calls from running at the same time.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val gameProductId: String?,
    private val retryHelper: RetryHelper,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean,
) : Runnable {

    /**
     * Keeps the raw response code so the restore analytics can report it.
     */
    inner class PurchaseQueryFailedException(
        queryType: String,
        val responseCode: Int,
    ) : Exception("Failed to query $queryType code:${BillingResponse.getByCode(responseCode).label}")

    /**
     * If subscriptions are not supported, the SUBS query is skipped and contributes an empty list.
     */
    private fun areSubscriptionsSupported(): Boolean {
        val resultCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        Logger.log(this, "areSubscriptionsSupported resultCode: ${BillingResponse.getByCode(resultCode).label}")
        return resultCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Runs only after both queries succeed. It resets the backoff so later failures start from the
     * first delay.
     */
    private fun cleanUp() {
        retryHelper.resetWaitTime("queryPastPurchases")
        purchasedProductsManager.clearPurchases()
    }

    override fun run() {
        retryHelper.resetWaitTime("queryPastPurchases")
        queryPurchases()
    }

    /**
     * The exception passed to resumeWithException is rethrown out of runBlocking into the catch
     * below. If the INAPP query fails, the SUBS query is never sent.
     */
    fun queryPurchases(): Unit = synchronized(this) {
        try {
            runBlocking {
                val inPurchases = requestByType(BillingClient.ProductType.INAPP)
                val subsPurchases = if (areSubscriptionsSupported()) {
                    requestByType(BillingClient.ProductType.SUBS)
                } else {
                    emptyList<PurchaseCompat>()
                }

                cleanUp()
                Logger.warn(this, "Query inventory was successful.")
                // In-app purchases always come before subscriptions in the reported list.
                listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, inPurchases + subsPurchases)
            }
        } catch (exception: PurchaseQueryFailedException) {
            Logger.warn(this, exception.message)
            // The restore failure goes to analytics only in restore mode, but the retry happens
            // either way.
            if (isRestore) {
                billingAnalytics.onRestoreFailed(
                    exception.responseCode,
                    exception.message ?: "Unknown",
                )
            }
            retryHelper.retryInfinitely("queryPastPurchases") {
                queryPurchases()
            }
        }
    }

    /**
     * Wraps one queryPurchasesAsync callback as a suspending call. It resumes with the mapped
     * purchases, drops any whose JSON cannot be parsed, and resumes with an exception for any code
     * other than OK.
     */
    private suspend fun requestByType(type: String): List<PurchaseCompat> = suspendCancellableCoroutine { cont ->
        val startTime = System.currentTimeMillis()
        val params = QueryPurchasesParams.newBuilder().setProductType(type)
        billingClient.queryPurchasesAsync(params.build()) { queryResult, purchases ->
            Logger.log(
                this@PurchaseQuery,
                "Querying $type elapsed time: ${System.currentTimeMillis() - startTime} ms",
            )
            Logger.log(
                this@PurchaseQuery,
                "Querying $type result code: ${BillingResponse.getByCode(queryResult.responseCode).label} res: ${purchases.size}",
            )
            try {
                if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val mapped = purchases.mapNotNull {
                        PurchaseMapper.mapToDomain(
                            it,
                            currencyCode,
                            type,
                            gameProductId,
                        )
                    }
                    // The continuation may already be cancelled; only resume while it is active.
                    if (cont.isActive) {
                        cont.resume(mapped)
                    }
                } else {
                    if (cont.isActive) {
                        cont.resumeWithException(PurchaseQueryFailedException(type, queryResult.responseCode))
                    }
                }
            } catch (ex: IllegalStateException) {
                // An IllegalStateException raised here does not resume the waiting caller. It is
                // logged, and a full query is scheduled again under the same retry key.
                Logger.warn(this, ex.message)
                retryHelper.retryInfinitely("queryPastPurchases") {
                    queryPurchases()
                }
            }
        }
    }
}
