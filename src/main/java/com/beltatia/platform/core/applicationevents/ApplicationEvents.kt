/*
 * Fans out Android activity lifecycle callbacks to two kinds of listeners: plain lambdas filed by
 * EventType, and IAndroidLifecycleEventObserver instances. The singleton receives callbacks only
 * after register(activity, observer) attaches it to the Application. Until then, lambdas added
 * through register(observer, eventType) stay silent. Each callback runs the matching lambda list
 * first and then notifies every lifecycle observer. This happens for every activity in the
 * process, not once per app.
 */
package com.beltatia.platform.core.applicationevents

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

object ApplicationEvents : Application.ActivityLifecycleCallbacks {

    /**
     * Copy-on-write lists let an observer register or unregister during dispatch, because
     * iteration walks a snapshot and the change takes effect from the next event. Duplicates are
     * kept, so an observer added twice runs twice.
     */
    private val launchedObservers = CopyOnWriteArrayList<(Activity) -> Unit>()
    private val foregroundObservers = CopyOnWriteArrayList<(Activity) -> Unit>()
    private val backgroundObservers = CopyOnWriteArrayList<(Activity) -> Unit>()
    private val terminateObservers = CopyOnWriteArrayList<(Activity) -> Unit>()
    private val lifecycleObservers = CopyOnWriteArrayList<IAndroidLifecycleEventObserver>()

    @JvmStatic
    fun register(activity: Activity, lifecycleObserver: IAndroidLifecycleEventObserver) {
        (activity.applicationContext as Application).apply {

            lifecycleObservers.add(lifecycleObserver)

            // Unregister first so the callbacks are only registered once
            unregisterActivityLifecycleCallbacks(ApplicationEvents)
            registerActivityLifecycleCallbacks(ApplicationEvents)
        }


    }

    /**
     * Only stores the lambda; it fires only once the other register overload has attached the
     * singleton to the Application.
     */
    fun register(observer: (Activity) -> Unit, eventType: EventType) {
        when (eventType) {
            EventType.LAUNCHED -> {
                launchedObservers.add(observer)
            }
            EventType.FOREGROUND -> {
                foregroundObservers.add(observer)
            }
            EventType.BACKGROUND -> {
                backgroundObservers.add(observer)
            }
            EventType.TERMINATE -> {
                terminateObservers.add(observer)
            }
        }
    }

    @JvmStatic
    fun unregister(activity: Activity, lifecycleObserver: IAndroidLifecycleEventObserver) {
        (activity.applicationContext as Application).apply {
            // Removes only the first matching entry, and does nothing if the observer was never
            // added. The singleton stays attached while other observers remain.
            lifecycleObservers.remove(lifecycleObserver)
            if (lifecycleObservers.isEmpty()) unregisterActivityLifecycleCallbacks(ApplicationEvents)
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Created maps to LAUNCHED, resumed to FOREGROUND, stopped to BACKGROUND and destroyed to
        // TERMINATE; started, paused and save-state callbacks are ignored.
        launchedObservers.iterate { it.invoke(activity) }
        lifecycleObservers.iterate { it.OnActivityCreated() }
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        foregroundObservers.iterate { it.invoke(activity) }
        lifecycleObservers.iterate { it.OnActivityResumed() }
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        backgroundObservers.iterate { it.invoke(activity) }
        lifecycleObservers.iterate { it.OnActivityStopped() }
    }

    override fun onActivityDestroyed(activity: Activity) {
        terminateObservers.iterate { it.invoke(activity) }
        lifecycleObservers.iterate { it.OnActivityDestroyed() }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit

    private fun <T> Collection<T>.iterate(action: (T) -> Unit) {
        for (element in this) action(element)
    }

    enum class EventType {
        LAUNCHED, FOREGROUND, BACKGROUND, TERMINATE
    }

}
