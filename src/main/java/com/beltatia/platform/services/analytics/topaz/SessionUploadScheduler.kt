/*
 * Decides when TopazClient should upload events, using two triggers: the count of tagged events
 * reaching a threshold, and a repeating main-looper task that uploads once enough time has passed
 * since the last recorded upload. Callers report each tag through trackTagEvent and each finished
 * upload through trackUploadEvent, which resets the clock and the count. startTimer posts the
 * repeating task and stopTimer cancels it. The mutating methods are synchronized, while the task
 * itself runs on the main thread.
 */
package com.beltatia.platform.services.analytics.topaz

import android.os.Handler
import android.os.Looper

/**
 * Class to abstract the scheduler logic by Upload Events
 *
 */
class SessionUploadScheduler {

    companion object {
        /**
         * The amount of tagged events that triggers an upload.
         */
        private const val EVENTS_THRESHOLD_TO_UPLOAD = 30

        /**
         * The amount of time, in milliseconds, before sending the current session to server.
         */
        private const val UPLOAD_DELAY_MS: Long = 1000 * 30 // 30s

        @JvmStatic
        fun getCurrentTimeInMillis() : Long {
            return System.currentTimeMillis()
        }
    }

    /**
     * The Handler that'll schedule the Upload runnable task
     */
    private val uploadRunnableHandler = Handler(Looper.getMainLooper())

    /**
     * The last upload timestamp, in miliseconds
     */
    internal var lastUploadTimestamp = getCurrentTimeInMillis()
        private set

    /**
     * The total amount of events tracked
     */
    internal var currentTagEventCount = 0
        private set

    /**
     * The timer running flag
     */
    internal var isTimerRunning = false
        private set

    /**
     * Runnable Task to evaluate and upload if the time since events is expired
     */
    internal val uploadRunnableTask = object : Runnable {
        override fun run() {
            val currentTimeInMillis = getCurrentTimeInMillis()
            val differenceFromLastUpload = currentTimeInMillis - lastUploadTimestamp

            // Example: with the last upload 10000 ms ago, 10000 < 30000 so nothing uploads and the
            // task reruns in 20000 ms; at 45000 ms it uploads, the remainder is -15000, and the
            // rerun falls back to the full 30000 ms.
            if (differenceFromLastUpload >= UPLOAD_DELAY_MS) {
                TopazClient.triggerAllEventsUpload()
            }

            // decide if the runnable should be re-run to another amount of time
            val remainingTimeToRunAgain = UPLOAD_DELAY_MS - (differenceFromLastUpload)
            val runnableIn = if (remainingTimeToRunAgain > 0) {
                remainingTimeToRunAgain
            } else UPLOAD_DELAY_MS

            // The task reposts itself only while the timer runs, so a stopTimer made during this
            // run also ends the cycle.
            scheduleUploadRunnable(runnableIn)
        }
    }

    /**
     * Schedules the upload runnable after the given delay, if the timer is running
     */
    @Synchronized
    private fun scheduleUploadRunnable(time: Long) {
        if (isTimerRunning) {
            uploadRunnableHandler.postDelayed(uploadRunnableTask, time)
        }
    }

    /**
     * Start the current upload timer
     */
    @Synchronized
    fun startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true
            scheduleUploadRunnable(UPLOAD_DELAY_MS)
        }
    }

    /**
     * Stops the current upload timer
     */
    @Synchronized
    fun stopTimer() {
        uploadRunnableHandler.removeCallbacks(uploadRunnableTask)
        isTimerRunning = false
        currentTagEventCount = 0
    }

    /**
     * Track tag event (raw)
     */
    @Synchronized
    fun trackTagEvent() {
        currentTagEventCount++
        if (currentTagEventCount >= EVENTS_THRESHOLD_TO_UPLOAD) {
            // Once the count reaches 30, every further tag triggers another upload until
            // trackUploadEvent resets the count to zero.
            TopazClient.triggerAllEventsUpload()
        }
    }

    /**
     * Update last upload & reset tag events
     */
    @Synchronized
    fun trackUploadEvent() {
        // update the timestamp from last upload
        lastUploadTimestamp = getCurrentTimeInMillis()
        currentTagEventCount = 0
    }
}
