/*
 * Exercises the purchase method calls and events of a full app run through AppRun, with
 * StandInBillingClient holding the store's purchases and AppRun's receipt verifier answering
 * verification. Helpers seed what an earlier run would leave: a held paid purchase and a "vr"
 * record in the BillingManager preferences. Tests initialise, wait for named events with
 * app.event, and compare event fields, receipts the verifier got, held skus and stored
 * preferences. Calls such as idleUntil(300) { false } just let that much time pass on both clocks,
 * so background retries can run.
 */
package com.bravevo.wsp

import android.content.Context
import android.os.Build
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInBillingClient
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseMapper
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PurchasesChannelTest {

    private val app = AppRun()
    private val context = RuntimeEnvironment.getApplication()
    private val billingPreferences = context.getSharedPreferences("BillingManager", Context.MODE_PRIVATE)

    @After
    fun stop() = app.close()

    /** A paid purchase that Play holds from an earlier run; only a test sets the stand-in to paid. */
    private fun paidPurchaseHeld(sku: String): Purchase {
        // Set before hold so the purchase is created with state 0.
        StandInBillingClient.newPurchaseState = 0
        return StandInBillingClient.hold(context, sku)
    }

    /** The app's record of a purchase verified in an earlier run. */
    private fun recordVerified(purchase: Purchase) {
        // The mapped record is stored as the only element of a JSON array under "vr", replacing
        // any earlier value.
        val record = PurchaseMapper.mapToString(PurchaseMapper.mapToDomain(purchase, "USD", "inapp")!!)
        billingPreferences.edit().putString("vr", JSONArray().put(record).toString()).commit()
    }

    /**
     * The first product id of each held purchase.
     */
    private fun heldSkus() = StandInBillingClient.heldPurchases().map { it.products[0] }

    @Test
    fun productsLoadFromTheStore() {
        // coins_1 is requested but the test expects it in notLoadedSkus.
        app.start().initialize(AppRun.GEMS, AppRun.NO_ADS, AppRun.VIP, "coins_1")
        assertEquals(listOf("coins_1"), app.event("purchases_onProductsLoaded")["notLoadedSkus"])
        // Each product reads as title;sku;formatted price;currency;amount, joined by | in the
        // order requested.
        assertEquals(
            "100 Gems;gems_100;\$0.99;USD;0.99|No Ads;no_ads;\$4.99;USD;4.99|VIP Monthly;vip_monthly;\$2.99;USD;2.99",
            app.call("getProductsList").value
        )
    }

    @Test
    fun connectionAndProductLoadErrorsAreRetriedAndUnavailableBillingIsARestoreError() {
        // With service and network both off, a 300 ms wait lets the first attempts fail. Turning
        // service back on leaves only the network failure, expected as code 12, and turning the
        // network on lets a later retry load every product.
        StandInBillingClient.serviceAvailable = false
        StandInBillingClient.networkAvailable = false
        app.start().initialize(AppRun.GEMS)
        app.idleUntil(300) { false }
        StandInBillingClient.serviceAvailable = true
        assertEquals("Google SDK failed with code 12", app.event("purchases_onProductLoadError")["errorCode"])
        StandInBillingClient.networkAvailable = true
        assertEquals(emptyList<String>(), app.event("purchases_onProductsLoaded")["notLoadedSkus"])

        // After every connection is dropped, the test still expects restorePurchases to complete
        // successfully.
        StandInBillingClient.disconnectAll()
        app.call("restorePurchases")
        assertEquals(true, app.event("purchases_onRestoreComplete")["success"])

        // With billing unavailable, a second initialize reports a restore-domain error instead of
        // a product load error.
        StandInBillingClient.billingAvailable = false
        app.initialize(AppRun.GEMS)
        val error = app.event("purchases_onRestoreError")
        assertEquals("restore", error["errorDomain"])
        assertEquals("Billing is not available on this device.", error["errorCode"])
    }

    @Test
    fun anUnpaidPurchaseOrSubscriptionStaysPendingAndIsNotVerified() {
        app.start().initialize(AppRun.GEMS, AppRun.VIP)
        app.event("purchases_onProductsLoaded")
        // An in-app product and a subscription go through the same steps. Clearing events first
        // makes app.event find this round's error.
        for ((sku, placement) in listOf(AppRun.GEMS to "shop", AppRun.VIP to "popup")) {
            app.events.clear()
            // The call itself answers without an error, because the pending state is reported only
            // as an event.
            assertEquals(null, app.call("buyProduct", mapOf("itemId" to sku, "placement" to placement)).errorMessage)
            val error = app.event("purchases_onPurchaseError")
            assertEquals(sku, error["productId"])
            assertEquals("The purchase of $sku is waiting for the payment in a later date.", error["errorCode"])
            // Waiting 500 ms shows that no receipt is sent for an unpaid purchase.
            app.idleUntil(500) { false }
            assertTrue(app.verifier.received().isEmpty())

            // Buying again while the first purchase is held yields a second error, already owned.
            // The count is 2 because events were cleared this round.
            app.call("buyProduct", mapOf("itemId" to sku, "placement" to placement))
            app.idleUntil { app.events.count { it["event"] == "purchases_onPurchaseError" } == 2 }
            assertEquals("$sku is already owned.", app.events.last()["errorCode"])
        }
    }

    @Test
    fun aPaidPurchaseIsVerifiedWithThePayloadAndTheVerifiersSignatureIsRefused() {
        val posted = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
        app.start().initialize(AppRun.GEMS)
        AnalyticsManager.getInstance().addListener(object : AnalyticsListener {
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                posted += name to params
            }

            override fun onSessionStarted() = Unit
            override fun onSessionEnded() = Unit
        })
        app.event("purchases_onProductsLoaded")
        // Keys and values pair by position: "extra" has no value, so the payload the verifier
        // receives holds only the first key.
        app.call("setPayload", mapOf("keys" to listOf("__wildlife_platform_productid", "extra"), "values" to listOf("gems-pack")))
        // Set after initialize so the purchase buyProduct makes is paid and reaches the verifier.
        StandInBillingClient.newPurchaseState = 0
        app.call("buyProduct", mapOf("itemId" to AppRun.GEMS, "placement" to "shop"))

        // The verifier refuses the receipt, yet the purchase stays held and ReceiptDenied is
        // posted.
        assertEquals("Signature did not match.", app.event("purchases_onPurchaseError")["errorCode"])
        val receipt = app.verifier.received().single()
        assertEquals(AppRun.GEMS, receipt["sku"].asString)
        assertEquals("device-1", receipt["fiu"].asString)
        assertEquals(Build.MODEL, receipt["deviceModel"].asString)
        assertEquals("{\"__wildlife_platform_productid\":\"gems-pack\"}", receipt["payload"].toString())
        // The payload value is also sent as gameProductId on PurchaseStarted.
        assertEquals("gems-pack", posted.first { it.first == "catalog.libs.purchases.PurchaseStarted" }.second["gameProductId"])
        assertEquals(listOf(AppRun.GEMS), heldSkus())
        assertTrue(posted.any { it.first == "catalog.libs.purchases.ReceiptDenied" })
    }

    @Test
    fun finishTransactionConsumesAConsumableVerifiedInAnEarlierRun() {
        // gems_100 is held and recorded as verified, while no_ads is held with no record.
        recordVerified(paidPurchaseHeld(AppRun.GEMS))
        paidPurchaseHeld(AppRun.NO_ADS)
        app.start().initialize(AppRun.GEMS, AppRun.NO_ADS)
        app.event("purchases_onProductsLoaded")
        // A 1 s wait lets startup work on the held purchases run before finishTransaction.
        app.idleUntil(1_000) { false }

        // Only the consumable gems_100 is consumed, so no_ads remains the one held purchase, and
        // the run sends exactly one receipt.
        app.call("finishTransaction", mapOf("productId" to AppRun.GEMS, "transactionId" to "GPA"))
        app.call("finishTransaction", mapOf("productId" to AppRun.NO_ADS, "transactionId" to "GPA"))
        assertTrue(app.idleUntil { heldSkus() == listOf(AppRun.NO_ADS) })
        assertEquals(1, app.verifier.received().size)
    }

    @Test
    fun restoreVerifiesWhatPlayHoldsAgain() {
        app.start().initialize(AppRun.GEMS)
        app.event("purchases_onProductsLoaded")
        app.call("restorePurchases")
        // With nothing held, the restore succeeds with an empty list.
        assertEquals(mapOf("event" to "purchases_onRestoreComplete", "success" to true, "restoredPurchases" to emptyList<String>()),
            app.event("purchases_onRestoreComplete"))

        // A held paid purchase with a "vr" record is verified again on restore. The refusal makes
        // the restore unsuccessful and leaves the "vr" list empty.
        recordVerified(paidPurchaseHeld(AppRun.GEMS))
        app.events.clear()
        app.call("restorePurchases")
        val restore = app.event("purchases_onRestoreComplete")
        assertEquals(false, restore["success"])
        assertEquals(AppRun.GEMS, app.verifier.received().single()["sku"].asString)
        assertEquals("[]", billingPreferences.getString("vr", null))
    }
}
