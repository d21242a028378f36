/*
 * Robolectric tests of the EventManager singleton. Each Recorder writes its name, the event and
 * whether it ran on the main looper into seen. It returns true only for its consumes event, so
 * seen shows delivery order, where delivery stopped, and on which thread. Listeners go through
 * register so that unregisterAll can remove them from the shared singleton after each test.
 */
package com.eldatec.libs.core

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EventManagerTest {
    private val seen = mutableListOf<String>()
    private val registered = mutableListOf<EventListener>()

    private open inner class Recorder(val name: String, val consumes: String? = null) : EventListener {
        override fun onEventReceived(event: Any): Boolean {
            seen += "$name:$event:${Looper.myLooper() == Looper.getMainLooper()}"
            return event == consumes
        }
    }

    /**
     * Shows that unregistering by Recorder's class leaves instances of this subclass registered.
     */
    private inner class SubRecorder(name: String) : Recorder(name)

    private fun register(listener: EventListener) {
        EventManager.get().register(listener)
        registered += listener
    }

    private fun fireAndIdle(vararg events: Any?) {
        events.forEach { EventManager.get().fire(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun unregisterAll() = registered.forEach { EventManager.get().unregister(it) }

    @Test
    fun eventFiredOnAnyThreadReachesListenersInOrderOnTheMainThread() {
        register(Recorder("a"))
        register(Recorder("b"))
        // Fires from another thread and joins it. seen is still empty afterwards because delivery
        // waits for the main looper.
        thread { EventManager.get().fire("e") }.join()
        assertTrue(seen.isEmpty())

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a:e:true", "b:e:true"), seen)
    }

    @Test
    fun consumerStopsDeliveryThrowerIsSkippedNullAndDuplicatesIgnored() {
        register(EventListener { throw IllegalStateException("boom") })
        val consumer = Recorder("c", consumes = "stop")
        register(consumer)
        register(consumer)
        register(Recorder("last"))

        fireAndIdle("go", null, "stop")
        // Four things show here: the throwing listener doesn't stop the rest, the second register
        // of consumer adds no second call, null reaches nobody, and stop is consumed by c, so last
        // never sees it.
        assertEquals(listOf("c:go:true", "last:go:true", "c:stop:true"), seen)
    }

    @Test
    fun unregisterRemovesTheListenerOrEveryListenerOfExactlyThatClass() {
        val single = Recorder("single")
        listOf(single, Recorder("r1"), Recorder("r2"), SubRecorder("sub")).forEach(::register)
        register(EventListener { seen += "other:$it"; false })

        EventManager.get().unregister(single)
        fireAndIdle("x")
        EventManager.get().unregister(Recorder::class.java)
        fireAndIdle("y")
        assertEquals(
            listOf("r1:x:true", "r2:x:true", "sub:x:true", "other:x", "sub:y:true", "other:y"),
            seen
        )
    }
}
