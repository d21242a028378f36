/*
 * Test helper: one run of the app as DartDriver starts it. It starts the receipt verifier and Topaz
 * collector stand-ins, points the app at them, creates MainActivity under Robolectric, listens to
 * its events channel and sends method calls through its method channel, letting real time and the
 * main looper's clock move on together while it waits. close() stops the stand-ins and puts the
 * process-wide state of the stand-ins and of TopazClient back as a new process would have it.
 */
package com.bravevo.wsp

import android.os.Looper
import com.android.billingclient.api.StandInBillingClient
import com.beltatia.platform.services.analytics.topaz.TopazClient
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.ReceiptVerifierStandIn
import standin.ShadowAdvertisingIdClient
import standin.TopazCollectorStandIn
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class AppRun : Closeable {

    /** A method call's answer: the value, or the error code and message. */
    data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null)

    val verifier = ReceiptVerifierStandIn()
    val collector = TopazCollectorStandIn()
    val events = CopyOnWriteArrayList<Map<*, *>>()
    private lateinit var messenger: BinaryMessenger

    init {
        resetProcess()
        System.setProperty("receipts.verifier.url", verifier.start())
        System.setProperty("topaz.collector.url", collector.start())
    }

    fun start(): AppRun {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.listen(MainActivity.EVENTS_CHANNEL, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event as Map<*, *>)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        })
        return this
    }

    fun call(method: String, arguments: Map<String, Any?>? = null): Reply {
        var reply: Reply? = null
        messenger.invokeMethod(MainActivity.METHOD_CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(null, errorCode, errorMessage)
            }

            override fun notImplemented() {
                reply = Reply(null, "notImplemented")
            }
        })
        if (!idleUntil { reply != null }) fail("no reply to $method")
        return reply!!
    }

    fun initialize(vararg items: String, consumables: List<String> = listOf(GEMS)) = call(
        "initialize", mapOf(
            "itemIdList" to items.toList(), "consumableItemIdList" to consumables,
            "enabledServices" to listOf("receipts"), "startPurchaseTimeout" to 30, "deviceId" to "device-1"
        )
    )

    /** The first event of that name, waiting for it. */
    fun event(name: String): Map<*, *> {
        idleUntil { events.any { it["event"] == name } }
        return events.firstOrNull { it["event"] == name } ?: fail("no $name in $events") as Nothing
    }

    /** Idles the main looper and lets background threads work until the condition holds. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            pass(STEP_MS)
        }
        return true
    }

    override fun close() {
        verifier.stop()
        collector.stop()
        resetProcess()
    }

    companion object {
        const val GEMS = "gems_100"
        const val NO_ADS = "no_ads"
        const val VIP = "vip_monthly"
        private const val STEP_MS = 20L

        /** Real time and the main looper's clock move on together. */
        fun pass(millis: Long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            Thread.sleep(millis)
        }

        /**
         * Robolectric keeps one class loader for all tests, so static state lives on from test to
         * test; a new process would start without it.
         */
        fun resetProcess() {
            StandInBillingClient.reset()
            ShadowAdvertisingIdClient.reset()
            for (name in listOf("session", "sessionHeaderCreator", "appContext", "scheduler", "timePlayedTracker")) {
                TopazClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
