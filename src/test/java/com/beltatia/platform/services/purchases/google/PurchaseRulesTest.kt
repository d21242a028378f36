/*
 * Tests purchase rules apart from the app by wiring billing classes by hand. The IAnalyticsManager
 * records sendEvent(name, params) under the last dot-separated part of the name, and the
 * BillingListener records purchase errors. RetryHelper gets an executor that runs each scheduled
 * command at once on the calling thread and logs its delay in seconds. The tests then drive
 * PurchaseUpdatedListener response codes, RetryHelper back-off, PurchaseConsumer and one full
 * AppRun. Each test asserts on the recorded errors, events and delays, and on the shared
 * preferences.
 */
package com.beltatia.platform.services.purchases.google

import android.content.Context
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.StandInBillingClient
import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import com.bravevo.wsp.AppRun
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The preference file handed to ReceiptVerifier and UnfinishedTransactionsManager, so the test
     * can seed and read their stored records directly.
     */
    private val prefs = context.getSharedPreferences("BillingManager", Context.MODE_PRIVATE)
    private val events = mutableListOf<Pair<String, Map<String, String>>>()
    private val errors = mutableListOf<PurchaseErrorResult>()
    private val analyticsManager = object : IAnalyticsManager {
        override fun sendEvent(name: String, params: Map<String, String>) {
            // Keeps only the text after the last '.', so a.b.PurchaseCanceled is recorded as
            // PurchaseCanceled; a name without a dot is kept whole.
            events += name.substringAfterLast('.') to params
        }

        // These members do nothing, and sendEventOnce reports true, so only events sent through
        // sendEvent with params appear in events.
        override fun addListener(listener: AnalyticsListener) = Unit
        override fun removeListener(listener: AnalyticsListener) = Unit
        override fun addHeaderModifier(modifier: AnalyticsHeaderModifier) = Unit
        override fun addHeaderModifier(key: String?, value: String) = Unit
        override fun trackScreen(screenName: String) = Unit
        override fun sendEvent(name: String) = Unit
        override fun sendEventOnce(name: String, params: Map<String, String>) = true
        override fun isDebug() = false
        override fun triggerAllEventsUpload() = Unit
    }
    private val analytics = BillingAnalytics(analyticsManager)
    private val listener = object : BillingListener {
        override fun onPurchaseError(result: PurchaseErrorResult) {
            errors += result
        }

        override fun onPaymentOk(sku: String, orderId: String) = Unit
        override fun onProductsUpdateFailed(errorReason: String) = Unit
        override fun onProductsUpdateFinished(skusNotLoaded: List<String>) = Unit
        override fun onPurchaseSuccess(sku: String, orderId: String, expirationDate: Long) = Unit
        override fun onPurchasesDisabled(errorReason: String) = Unit
        override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>) = Unit
    }

    /** Runs each retry at once and records its delay in seconds. */
    private val delays = mutableListOf<Long>()
    /**
     * schedule runs the command before returning, so a retry that schedules itself again recurses
     * on the same stack. A whole back-off chain therefore finishes inside one call.
     */
    private val retryHelper = RetryHelper(object : ScheduledThreadPoolExecutor(1) {
        override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*>? {
            // Converted to whole seconds, so a delay under one second would be logged as 0.
            delays += unit.toSeconds(delay)
            command.run()
            return null
        }
    })

    @After
    fun reset() = AppRun.resetProcess()

    /**
     * Defaults to an empty debug message, so only the response code varies unless a message is
     * given.
     */
    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    @Test
    fun eachPurchaseFlowResponseCodeBecomesItsError() {
        val products = PurchasedProductsManager()
        // Shares prefs and retryHelper with the rest of the stack, so any retry it schedules runs
        // at once.
        val verifier = ReceiptVerifier(prefs, ReceiptVerifierServer(), "fiu", "model", emptyList(), false, null, null, retryHelper)
        val acknowledger = PurchaseAcknowledger(retryHelper)
        val sender = VerifierEventsSender(analyticsManager)
        // The handler and both verifiers share one ReceiptVerifier, products manager and
        // acknowledger.
        val handler = UpdatePurchaseHandler(
            analytics, listener,
            SubscriptionVerifier(verifier, listener, sender, products, acknowledger),
            PurchaseVerifier(verifier, listener, sender, products, acknowledger),
            verifier, products, UnfinishedTransactionsManager(prefs)
        )
        val updated = PurchaseUpdatedListener(analytics, listener, handler, products)
        // The product in flight; every error below is expected to carry this sku.
        updated.currentProduct = PurchaseRequestInfo("gems_100", false)

        // Each call passes null purchases, so only the response code and debug message decide the
        // outcome. The two DEVELOPER_ERROR calls differ only by message: the pending-purchase one
        // is expected to become PURCHASE_PENDING and the other FAILED.
        updated.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        updated.onPurchasesUpdated(result(BillingResponseCode.ITEM_UNAVAILABLE), null)
        updated.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR, "there is a pending purchase"), null)
        updated.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR, "bad params"), null)
        updated.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "owned"), null)
        updated.onPurchasesUpdated(result(BillingResponseCode.ERROR, "boom"), null)

        // In call order, USER_CANCELED stays USER_CANCELED and ITEM_UNAVAILABLE becomes
        // SKU_INVALID. ITEM_ALREADY_OWNED and ERROR become FAILED, like the second
        // DEVELOPER_ERROR.
        assertEquals(
            listOf(
                PurchaseErrorType.USER_CANCELED, PurchaseErrorType.SKU_INVALID, PurchaseErrorType.PURCHASE_PENDING,
                PurchaseErrorType.FAILED, PurchaseErrorType.FAILED, PurchaseErrorType.FAILED
            ),
            errors.map { it.type }
        )
        assertTrue(errors.all { it.sku == "gems_100" })
        // For ITEM_ALREADY_OWNED the debug message is passed through as the error message
        // unchanged.
        assertEquals("owned", errors[4].errorMessage)
        // For ERROR the message embeds the numeric code, and BillingResponseCode.ERROR is 6.
        assertEquals("Failed to make a purchase with code 6 and message boom", errors[5].errorMessage)
        // Six errors give just three recorded events, in this order.
        assertEquals(listOf("PurchaseCanceled", "PaymentFailed", "PaymentFailed"), events.map { it.first })
    }

    @Test
    fun retriesBackOffUntilTheLimitUnlessInfinite() {
        var gaveUp = 0
        // A local function passes itself as the action, so each run retries again until the helper
        // gives up and calls the last lambda.
        fun retryUntilLimit(): Unit = retryHelper.retry("op", ::retryUntilLimit) { gaveUp++ }
        retryUntilLimit()
        // Delays double from 1 s for seven scheduled retries. The eighth call to retry gives up
        // instead of scheduling, so gaveUp ends at 1.
        assertEquals(listOf(1L, 2, 4, 8, 16, 32, 64), delays)
        assertEquals(1, gaveUp)

        delays.clear()
        var runs = 0
        // The wait for key "op" is kept from the chain above, so this retry is scheduled at 64 s
        // rather than 1 s. The action runs once because it does not retry again.
        retryHelper.retryInfinitely("op") { runs++ }
        assertEquals(listOf(64L), delays)
        assertEquals(1, runs)

        // Clearing the kept wait for "op" puts the next retry back at 1 s.
        retryHelper.resetWaitTime("op")
        retryHelper.retryInfinitely("op") { runs++ }
        assertEquals(1L, delays.last())
    }

    @Test
    fun aConsumeRunsOnceATokenAndOnlyForConsumables() {
        // Only gems_100 is listed as consumable.
        val consumer = PurchaseConsumer(listOf("gems_100"), analytics, PurchasedProductsManager(), retryHelper)
        consumer.billingClient = StandInBillingClient(context, null)
        val gems = PurchaseMapper.mapToDomain(StandInBillingClient.hold(context, "gems_100"), "USD", "inapp")!!
        val noAds = PurchaseMapper.mapToDomain(StandInBillingClient.hold(context, "no_ads"), "USD", "inapp")!!
        var finished = 0

        // The second consume of the same purchase comes before the main looper runs. It is refused
        // with a ConsumeFailed event carrying the expected code and message.
        consumer.consumeProduct(gems) { finished++ }
        consumer.consumeProduct(gems) { finished++ }
        assertEquals(mapOf("sku" to "gems_100", "errorCode" to "5", "message" to "Already scheduled to be consumed"),
            events.single { it.first == "ConsumeFailed" }.second)
        // The first consume completes only when the main looper is idled, and a count of 1 shows
        // the refused call did not finish.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, finished)

        // For a non-consumable the callback runs with no looper idle, and the purchase stays held.
        consumer.consumeProduct(noAds) { finished++ }
        assertEquals(2, finished)
        assertEquals(listOf("no_ads"), StandInBillingClient.heldPurchases().map { it.products[0] })
    }

    @Test
    fun anUnfinishedTransactionIsVerifiedAgainAndARefusedReceiptLeavesBothStores() {
        // Constructing AppRun resets process state and starts its servers, so it must come before
        // the purchase state set below.
        val app = AppRun()
        // Set before hold so the held purchase is created with state 0.
        StandInBillingClient.newPurchaseState = 0
        val purchase = StandInBillingClient.hold(context, "gems_100")
        val record = PurchaseMapper.mapToString(PurchaseMapper.mapToDomain(purchase, "USD", "inapp")!!)
        // A "vr" entry makes the purchase look verified in an earlier run.
        prefs.edit().putString("vr", JSONArray().put(record).toString()).commit()
        // The same sku is saved twice, yet the final set comparison expects a single entry.
        UnfinishedTransactionsManager(prefs).apply {
            saveUnfinishedTransaction("gems_100")
            saveUnfinishedTransaction("gems_100")
        }

        app.use {
            // initialize loads gems_100, and the verifier refuses its receipt with the signature
            // error after receiving exactly one receipt.
            app.start().initialize("gems_100")
            assertEquals("Signature did not match.", app.event("purchases_onPurchaseError")["errorCode"])
            assertEquals("gems_100", app.verifier.received().single()["sku"].asString)
        }
        // After the refusal the "pr" list is empty, while the unfinished transaction is still
        // recorded.
        assertEquals("[]", prefs.getString("pr", null))
        assertEquals(setOf("gems_100"), UnfinishedTransactionsManager(prefs).getUnfinishedTransactions())
    }
}
