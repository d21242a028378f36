/*
 * Verifies Google Play purchases against a remote receipt server and keeps each purchase's
 * verification state in SharedPreferences. verifyReceipt wraps the caller's listener, resets the
 * retry wait, and hands off to verifyReceiptAttempt. That method records the purchase as
 * unverified, builds the request body and starts a ValidateReceiptTask, which is tracked in
 * activeTasks. Task outcomes return through the wrapping listener: a valid receipt moves the
 * purchase into the verified list, an invalid one drops it from the unverified list, and an
 * exception only stops the task. Retries come back through retryVerifyReceipt, which RetryHelper
 * schedules per purchase id.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.SharedPreferences
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchaseMapper
import com.beltatia.platform.services.purchases.google.RetryHelper
import org.json.JSONArray
import org.json.JSONException

/**
 * enabledServices and adId are read each time an attempt is built, so changing them affects only
 * later attempts, including retries.
 */
internal class ReceiptVerifier(
    private val sharedPrefs: SharedPreferences,
    private val server: ReceiptVerifierServer,
    private val fiu: String,
    private val deviceModel: String,
    internal var enabledServices: List<String>,
    private val debug: Boolean,
    var adId: String?,
    customPlayerIdProvider: CustomPlayerIdProvider?,
    private val retryHelper: RetryHelper
) {

    /**
     * Every call reaches exactly one of these callbacks per finished attempt chain; the internal
     * wrapper in verifyReceipt updates storage before forwarding to the caller's implementation.
     */
    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: PurchaseCompat)
        fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String)
        fun onException(exception: Exception)
    }

    private var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY
    /**
     * After init this is never null, because setCustomPlayerIdProvider substitutes EMPTY for null.
     */
    private var customPlayerIdProvider: CustomPlayerIdProvider? = null

    /**
     * Keyed by the purchase object itself, so lookups depend on PurchaseCompat equality; an entry
     * exists only while a task for that purchase is running.
     */
    val activeTasks: MutableMap<PurchaseCompat, ValidateReceiptTask> = HashMap()

    private val serverAddress: String = System.getProperty("receipts.verifier.url", "https://receipts-verifier.example")

    init {
        setCustomPlayerIdProvider(customPlayerIdProvider)
    }

    /**
     * Stores purchases as a JSON array of serialized strings. A missing key reads as an empty
     * array. Duplicates are detected by exact string match, so calling this again for the same
     * purchase on every retry leaves one copy.
     */
    @Synchronized
    private fun addUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            val purchases =
                JSONArray(sharedPrefs.getString(Companion.SHARED_PREFS_UNVERIFIED_KEY, "[]"))
            val purchaseStr = PurchaseMapper.mapToString(purchase)

            var purchasePresent = false

            for (i in 0 until purchases.length()) {
                val currentPurchaseStr = purchases.getString(i)
                if (currentPurchaseStr == purchaseStr) {
                    purchasePresent = true
                    break
                }
            }

            if (!purchasePresent) {
                purchases.put(purchaseStr)
                sharedPrefs.edit().putString(Companion.SHARED_PREFS_UNVERIFIED_KEY, purchases.toString())
                    .apply()
            }
        } catch (ignored: Exception) {
            // In debug builds storage or JSON failures crash immediately; otherwise they are only
            // logged and the purchase is not recorded.
            if (debug) {
                throw RuntimeException(ignored)
            }
                Logger.warn(this, ignored)
        }
    }

    /**
     * Unlike the unverified list, duplicates here are detected by purchase token, so a purchase
     * whose other fields changed is still treated as already verified.
     */
    @Synchronized
    private fun addVerifiedPurchase(purchase: PurchaseCompat) {
        val verifiedPurchases = verifiedPurchases

        var exists = false

        for (alreadyVerifiedPurchase in verifiedPurchases) {
            if (alreadyVerifiedPurchase.token == purchase.token) {
                exists = true
                break
            }
        }

        if (!exists) {
            saveVerifiedPurchases(verifiedPurchases + purchase)
        }
    }

    private fun createVerificationBody(purchase: PurchaseCompat): ReceiptVerifierBody {
        // A blank payload from the builder is sent as null rather than as an empty string.
        val payload = payloadBuilder.onPayloadRequested()?.takeIf { it.isNotEmpty() }
        val customPlayerId = customPlayerIdProvider?.onCustomPlayerIdRequested()

        return ReceiptVerifierBody(
            purchase.developerPayload,
            purchase.itemType,
            purchase.orderId,
            purchase.originalJson,
            purchase.packageName,
            purchase.signature,
            purchase.sku,
            purchase.token,
            purchase.currencyCode,
            "",
            fiu,
            adId,
            deviceModel,
            payload,
            customPlayerId
        )
    }

    /**
     * Rebuilds the array without every entry equal to this purchase's serialized form and always
     * rewrites the key, even when nothing matched.
     */
    @Synchronized
    private fun removeUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            val purchases =
                JSONArray(sharedPrefs.getString(Companion.SHARED_PREFS_UNVERIFIED_KEY, "[]"))

            val oldPurchases = JSONArray()

            val purchaseStr = PurchaseMapper.mapToString(purchase)

            for (i in 0 until purchases.length()) {
                val currentPurchaseStr = purchases.getString(i)
                if (!(currentPurchaseStr == purchaseStr)) {
                    // Keep other purchases
                    oldPurchases.put(currentPurchaseStr)
                }
            }

            sharedPrefs.edit().putString(Companion.SHARED_PREFS_UNVERIFIED_KEY, oldPurchases.toString()).apply()
        } catch (ignored: Exception) {
            if (debug) {
                throw RuntimeException(ignored)
            }
                Logger.warn(this, ignored)
        }
    }

    /**
     * If RetryHelper gives up, the caller gets an exception. The purchase stays in the unverified
     * store because onException never removes it.
     */
    private fun retryVerifyReceipt(retryInfo: ValidateReceiptTask.RetryInfo) {
        retryHelper.retry(retryInfo.purchase.id, {
            verifyReceiptAttempt(retryInfo.purchase, retryInfo.listener)
        }, {
            retryInfo.listener.onException(
                Exception(
                    "The SDK was not able to validate the receipt and it was not able to fix this by retrying. It will try again on the next session or when RestorePurchases is called"
                )
            )
        })
        Logger.log(ReceiptVerifier::class.java, "Scheduling validation retry within %d seconds", retryHelper.getRetryIntervalFromCount(retryInfo.purchase.id))
    }

    /**
     * Replaces the whole stored verified list; an empty list clears it.
     */
    @Synchronized
    private fun saveVerifiedPurchases(verifiedPurchases: List<PurchaseCompat>) {
        try {
            val verifiedPurchasesJson = JSONArray()
            for (purchase in verifiedPurchases) {
                verifiedPurchasesJson.put(PurchaseMapper.mapToString(purchase))
            }
            sharedPrefs.edit().putString(Companion.SHARED_PREFS_VERIFIED_KEY, verifiedPurchasesJson.toString()).apply()
        } catch (ignored: Exception) {
            if (debug) {
                throw RuntimeException(ignored)
            }
                Logger.warn(this, ignored)
        }
    }

    /**
     * Putting a new task for the same purchase replaces the map entry, which is what happens when
     * a retry starts a fresh attempt.
     */
    @Synchronized
    private fun startTaskForPurchase(purchase: PurchaseCompat, task: ValidateReceiptTask) {
        activeTasks[purchase] = task
        task.startTask()
    }

    @Synchronized
    private fun stopTasksForPurchase(purchase: PurchaseCompat) {
        // Cancels and forgets the task in one step; a purchase with no task is ignored.
        activeTasks.remove(purchase)?.cancelTask()
    }

    fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        // A purchase that already has a running task is silently ignored, so repeated calls do not
        // start parallel verifications.
        if (!activeTasks.containsKey(purchase)) {
            val retryListener = object : ReceiptValidatorListener {
                override fun onValidReceipt(purchase: PurchaseCompat) {
                    // The retry count is captured before the task entry is stopped, so the caller
                    // sees how many retries this purchase needed.
                    purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                    // Order matters: the purchase is saved as verified before it is removed from
                    // the unverified list, so a crash in between leaves it in both lists rather
                    // than in neither.
                    addVerifiedPurchase(purchase)
                    stopTasksForPurchase(purchase)
                    removeUnverifiedPurchase(purchase)
                    listener.onValidReceipt(purchase)
                }

                override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                    purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                    stopTasksForPurchase(purchase)
                    removeUnverifiedPurchase(purchase)
                    listener.onInvalidReceipt(purchase, errorCode, errorMessage)
                }

                // The unverified record is kept on purpose, so the purchase can be verified again
                // in a later session.
                override fun onException(exception: Exception) {
                    purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                    stopTasksForPurchase(purchase)
                    listener.onException(exception)
                }
            }

            // Starts each new verification from the first retry interval instead of continuing a
            // previous backoff.
            retryHelper.resetWaitTime(purchase.id)
            verifyReceiptAttempt(purchase, retryListener)
        }
    }

    private fun verifyReceiptAttempt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        val syncData = SyncData()
        Logger.log(this, "Verifying purchase: %s", purchase)
        // Recording before the request means a purchase interrupted mid-verification is still on
        // disk as pending.
        addUnverifiedPurchase(purchase)
        val serverAddress = "${this.serverAddress}${Companion.SERVER_ADDRESS_SUFFIX}"

        // retryVerifyReceipt is passed as a callback, so a retry builds a new body and a new task
        // through this same method.
        val validateReceiptTask = ValidateReceiptTask(
            this.server,
            serverAddress,
            this.enabledServices,
            createVerificationBody(purchase),
            purchase,
            syncData,
            listener,
            ::retryVerifyReceipt
        )

        startTaskForPurchase(purchase, validateReceiptTask)
    }

    /**
     * Entries that PurchaseMapper cannot parse are skipped rather than failing the whole read.
     */
    @get:Synchronized
    val verifiedPurchases: List<PurchaseCompat>
        get() {
            try {
                val purchases: MutableList<PurchaseCompat> = ArrayList()

                val jsonPurchases =
                    JSONArray(sharedPrefs.getString(Companion.SHARED_PREFS_VERIFIED_KEY, "[]"))

                for (i in 0 until jsonPurchases.length()) {
                    val purchase = PurchaseMapper.mapFromString(jsonPurchases.getString(i))

                    if (purchase != null) {
                        purchases.add(purchase)
                    }
                }

                return purchases
            } catch (e: JSONException) {
                if (debug) {
                    throw RuntimeException(e)
                }
                    Logger.warn(this, e)
            }
            return emptyList()
        }

    /**
     * Clears only the verified list; pending unverified purchases are kept.
     */
    fun removeAllPurchases() {
        saveVerifiedPurchases(emptyList())
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        this.customPlayerIdProvider = customPlayerIdProvider ?: CustomPlayerIdProvider.EMPTY
    }

    /**
     * Passing null restores the empty builder, so createVerificationBody never needs a null check.
     */
    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        this.payloadBuilder = payloadBuilder ?: PayloadBuilder.EMPTY
    }

    companion object {
        private const val SHARED_PREFS_VERIFIED_KEY = "vr"
        private const val SHARED_PREFS_UNVERIFIED_KEY = "pr"
        private const val SERVER_ADDRESS_SUFFIX = "/v4/receipts/google"
    }
}
