/*
 * Robolectric tests of Broadcaster. Each test registers recording receivers through listen,
 * publishes actions, then drains the main looper with idle before checking what arrived.
 * unregisterAll removes every receiver after each test, so none leaks into the next one. The tests
 * require three things: delivery waits for the main looper, actions match exactly, and extras and
 * flags arrive intact.
 */
package com.eldatec.libs.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcasterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<Intent>()
    private val receivers = mutableListOf<BroadcastReceiver>()

    /**
     * Registers one receiver under each given action and appends every intent it gets to into,
     * which defaults to the shared received list.
     */
    private fun listen(vararg actions: String, into: MutableList<Intent> = received) = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            into += intent
        }
    }.also { receiver ->
        actions.forEach { Broadcaster.listen(context, it, receiver) }
        receivers += receiver
    }

    /**
     * Runs what is queued on Robolectric's paused main looper. Until this runs, published
     * broadcasts stay undelivered, as the size-zero check in the first test shows.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun unregisterAll() = receivers.forEach { Broadcaster.unregister(context, it) }

    @Test
    fun publishedActionReachesItsReceiverOnTheMainLooperWithExtras() {
        listen("test.GEMS")
        Broadcaster.publish(context, "test.GEMS", Bundle().apply { putInt("gems", 7) })
        assertEquals(0, received.size)

        idle()
        assertEquals(listOf("test.GEMS"), received.map { it.action })
        assertEquals(7, received[0].getIntExtra("gems", 0))
    }

    @Test
    fun onlyTheExactActionIsDeliveredUntilTheReceiverIsUnregistered() {
        val receiver = listen("test.A", "test.B")
        val others = mutableListOf<Intent>()
        // Listens for an unrelated action and for one that only starts with test.A. The others
        // list staying empty shows that matching uses the whole action string.
        listen("test.C", "test.A.more", into = others)

        Broadcaster.publish(context, "test.A")
        Broadcaster.publish(context, "test.B")
        idle()
        assertEquals(listOf("test.A", "test.B"), received.map { it.action })
        assertEquals(0, others.size)

        Broadcaster.unregister(context, receiver)
        Broadcaster.publish(context, "test.A")
        Broadcaster.publish(context, "test.B")
        idle()
        // Still two after unregister: one call removed the receiver from both actions it was
        // listening on.
        assertEquals(2, received.size)
    }

    @Test
    fun builtBroadcastSendsItsTypedExtrasAndFlags() {
        listen("test.BUILT")
        Broadcaster.build(context, "test.BUILT")
            .addExtra("ok", true).addExtra("n", 3).addExtra("s", "x")
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .publish()
        idle()

        val intent = received.single()
        assertEquals(true, intent.getBooleanExtra("ok", false))
        assertEquals(3, intent.getIntExtra("n", 0))
        assertEquals("x", intent.getStringExtra("s"))
        // Masks to the one bit, so other flags on the delivered intent don't affect the check.
        assertEquals(Intent.FLAG_RECEIVER_FOREGROUND, intent.flags and Intent.FLAG_RECEIVER_FOREGROUND)
    }
}
