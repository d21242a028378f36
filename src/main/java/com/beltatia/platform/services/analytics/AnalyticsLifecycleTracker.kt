/*
 * Turns the resume and pause of one tracked activity into analytics session boundaries and
 * foreground or background events. The lifecycle callbacks run on the caller's thread and only
 * hand work to the executor, so the analytics calls happen off that thread. The companion's tasks
 * do the work through the tracker's manager and application context. The default single-thread
 * executor runs the tasks one at a time in the order they were submitted, so a session's start and
 * end keep their order.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.eldatec.libs.core.Logger
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Used to track app lifecycle events.
 *
 * This uses [Application.ActivityLifecycleCallbacks] to get lifecycle callbacks.
 *
 * By default, this creates a single thread Executor service and dispatches a select group lifecycle events to it:
 * - [Application.ActivityLifecycleCallbacks.onActivityResumed]
 * - [Application.ActivityLifecycleCallbacks.onActivityPaused]
 *
 * @property analyticsManager This instance of [AnalyticsManager] is used to send events.
 * @property trackedActivity The tracker ignores events for other activities.
 * @property backgroundThreadExecutor Lifecycle callbacks are propagated to this [Executor] service.
 */
class AnalyticsLifecycleTracker(
    private val analyticsManager: AnalyticsManager,
    private val trackedActivity: Activity,
    private val backgroundThreadExecutor: Executor = Executors.newSingleThreadExecutor(::newExecutorThread),
) : Application.ActivityLifecycleCallbacks {
    /**
     * Captured once at construction, so session calls use the application context rather than a
     * possibly finishing activity.
     */
    private val applicationContext: Context = trackedActivity.applicationContext

    /**
     * Dispatches [runResumeTask] to [backgroundThreadExecutor].
     */
    override fun onActivityResumed(activity: Activity) {
        // Callbacks for any other activity return early, so only the tracked one opens sessions.
        if (activity != trackedActivity) return
        // Passing the tracker instead of capturing fields keeps the task logic in static companion
        // functions.
        backgroundThreadExecutor.execute { runResumeTask(this) }
    }

    /**
     * Dispatches [runPauseTask] to [backgroundThreadExecutor].
     */
    override fun onActivityPaused(activity: Activity) {
        if (activity != trackedActivity) return
        // Queued behind any pending resume task on the default executor, so a quick resume and
        // pause still open before closing.
        backgroundThreadExecutor.execute { runPauseTask(this) }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(
        activity: Activity,
        bundle: Bundle,
    ) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        private fun runResumeTask(tracker: AnalyticsLifecycleTracker) {
            Logger.log(tracker, "`onActivityResumed()` called - opening session")
            // The session starts before the foreground event is sent, so the event falls inside
            // the new session.
            tracker.analyticsManager.startSession(tracker.applicationContext)
            tracker.analyticsManager.sendEvent(
                "catalog.libs.analytics.AppEnteredForeground"
            )
        }

        private fun runPauseTask(tracker: AnalyticsLifecycleTracker) {
            Logger.log(tracker, "`onActivityPaused()` called - closing session")
            // The background event is sent before the session ends, so it still belongs to the
            // closing session.
            tracker.analyticsManager.sendEvent(
                "catalog.libs.analytics.AppEnteredBackground",
            )
            tracker.analyticsManager.endSession(tracker.applicationContext)
        }

        /**
         * Gives the executor's thread a fixed name, which makes it easy to pick out in thread
         * dumps and logs.
         */
        private fun newExecutorThread(runnable: Runnable): Thread =
            Thread(runnable, "AnalyticsLifecycleTrackerExecutor")
    }
}
