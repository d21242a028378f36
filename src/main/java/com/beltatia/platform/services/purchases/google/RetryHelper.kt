/*
 * Schedules retries of named operations on a ScheduledExecutorService with exponential backoff,
 * keeping one attempt count per operation name in operationRetryDict. Each retry call waits
 * 2^count seconds, then either raises the count and runs onRetry or, once the wait has reached 64
 * seconds, runs onReachedMaxRetries. Counts never go down on their own, so resetWaitTime must be
 * called to restart at one second.
 */
package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class RetryHelper(private val scheduledExecutor: ScheduledExecutorService) {
    var operationRetryDict: MutableMap<String, Int> = mutableMapOf()

    companion object {
        const val REQUEST_PRODUCTS_OPERATION = "requestProductsData"
        const val CONSUME_PURCHASE_OPERATION = "consumePurchase"
        const val QUERY_PURCHASES_OPERATION = "queryPastPurchases"
        const val ACKNOWLEDGE_PURCHASE_OPERATION = "acknowledgePurchase"
        private const val DEFAULT_RETRY_COUNT = 0
        private const val MAX_RETRY_WAIT_TIME_IN_SECONDS = 64


        // retryCount here is the wait just used, not the count. Waits of 1, 2, 4, 8, 16 and 32
        // seconds pass and raise the count, while the 64-second wait at count 6 ends in
        // onReachedMaxRetries without raising it.
        private inline fun retryIfBelowLimit(
            retryCount: Int,
            helper: RetryHelper,
            operation: String,
            onRetry: () -> Unit,
            onReachedMaxRetries: () -> Unit
        ) {
            // Keeps retrying while the wait time is below the limit
            if (retryCount < MAX_RETRY_WAIT_TIME_IN_SECONDS) {
                // The entry exists because retry added it before scheduling.
                helper.operationRetryDict[operation] = helper.operationRetryDict[operation]!! + 1
                onRetry()
            } else {
                onReachedMaxRetries()
            }
        }

        private fun noOp() {
            // no-op
        }
    }

    fun addOperationToDict(operation: String) {
        if (!operationRetryDict.containsKey(operation)) {
            operationRetryDict[operation] = DEFAULT_RETRY_COUNT
        }
    }

    fun getCurrentRetryCount(operation: String): Int {
        return operationRetryDict[operation] ?: DEFAULT_RETRY_COUNT
    }

    fun getRetryIntervalFromCount(operation: String): Int {
        return Math.pow(2.0, getCurrentRetryCount(operation).toDouble()).toInt()
    }

    fun resetWaitTime(operation: String) {
        operationRetryDict[operation] = DEFAULT_RETRY_COUNT
    }

    fun retry(operation: String, onRetry: () -> Unit) {
       retry(operation, onRetry, ::noOp)
    }

    /**
     * Retries an operation without giving up: onRetry is also called once the limit is reached.
     */
    fun retryInfinitely(operation: String, onRetry: () -> Unit) {
        // Past the limit the count is not raised, so each further call waits 64 seconds and still
        // runs onRetry.
        retry(operation, onRetry, onRetry)
    }

    /**
     * Retries an operation, and gives up after reaching a limit.
     */
    fun retry(operation: String, onRetry: () -> Unit, onReachedMaxRetries: () -> Unit) {
        addOperationToDict(operation)
        val retryInterval = getRetryIntervalFromCount(operation)
        scheduledExecutor.schedule({
            retryIfBelowLimit(retryInterval, this@RetryHelper, operation, onRetry, onReachedMaxRetries)
        }, retryInterval.toLong(), TimeUnit.SECONDS)
    }
}
