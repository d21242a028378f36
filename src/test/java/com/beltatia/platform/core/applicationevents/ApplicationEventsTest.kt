/*
 * Tests how ApplicationEvents maps Robolectric activity lifecycles to its callbacks. Lambdas
 * registered per EventType and observers registered per activity append strings to one shared
 * list, and the tests assert their order. Each registration is recorded so that unregisterAll can
 * remove it after the test. The lists it clears are static fields, so anything left behind would
 * still be registered in later tests.
 */
package com.beltatia.platform.core.applicationevents

import android.app.Activity
import com.beltatia.platform.core.applicationevents.ApplicationEvents.EventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationEventsTest {
    /**
     * Every callback in arrival order: "<name> <event>" for observers and "<EventType> <true if
     * handed the driven activity>" for lambdas.
     */
    private val seen = mutableListOf<String>()
    private val registered = mutableListOf<Pair<Activity, IAndroidLifecycleEventObserver>>()
    /**
     * The exact lambda instances are kept, because removeAll matches by equality and a new lambda
     * would not match.
     */
    private val lambdas = mutableListOf<(Activity) -> Unit>()

    private fun observer(name: String) = object : IAndroidLifecycleEventObserver {
        override fun OnActivityCreated() { seen += "$name created" }
        override fun OnActivityResumed() { seen += "$name resumed" }
        override fun OnActivityStopped() { seen += "$name stopped" }
        override fun OnActivityDestroyed() { seen += "$name destroyed" }
    }

    private fun register(activity: Activity, observer: IAndroidLifecycleEventObserver) {
        ApplicationEvents.register(activity, observer)
        registered += activity to observer
    }

    @After
    fun unregisterAll() {
        registered.forEach { (activity, observer) -> ApplicationEvents.unregister(activity, observer) }
        // No public call removes a lambda: take ours out of the object's lists.
        for (name in listOf("launchedObservers", "foregroundObservers", "backgroundObservers", "terminateObservers")) {
            // get(null) reads a static field. Each name must match a field of the object, or
            // getDeclaredField throws NoSuchFieldException.
            val list = ApplicationEvents::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
            (list as MutableList<*>).removeAll(lambdas)
        }
    }

    @Test
    fun lifecycleReachesLambdasThenObserversOnTheMappedCallbacks() {
        val controller = Robolectric.buildActivity(Activity::class.java)
        val activity = controller.get()
        for (type in EventType.values()) {
            val lambda = { a: Activity -> seen += "$type ${a === activity}" }
            lambdas += lambda
            ApplicationEvents.register(lambda, type)
        }
        register(activity, observer("o"))

        // Only create, resume, stop and destroy produce entries; start and pause add nothing. Each
        // lambda entry comes before the observer entry for the same step.
        controller.setup().pause().stop().destroy()

        assertEquals(
            listOf(
                "LAUNCHED true", "o created", "FOREGROUND true", "o resumed",
                "BACKGROUND true", "o stopped", "TERMINATE true", "o destroyed",
            ),
            seen
        )
    }

    @Test
    fun twoObserversGetEachEventOnceAndAnUnregisteredOneNoMoreWhileTheOtherGoesOn() {
        val controller = Robolectric.buildActivity(Activity::class.java)
        val a = observer("a")
        register(controller.get(), a)
        register(controller.get(), observer("b"))
        controller.create()
        // Observers hear the event in the order they were registered.
        assertEquals(listOf("a created", "b created"), seen)

        ApplicationEvents.unregister(controller.get(), a)
        // a is already unregistered, so it is also dropped from the cleanup list.
        registered.removeAll { it.second === a }
        // start adds nothing, and resume reaches only b.
        controller.start().resume()
        assertEquals(listOf("a created", "b created", "b resumed"), seen)
    }
}
