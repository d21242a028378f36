/*
 * Accumulates play time across app runs in shared preferences. Each session start loads the stored
 * total, and each stop adds the elapsed session length and writes it back. getTotalTimePlayedMS
 * also includes the live session while playing. Construction starts tracking at once, and each
 * stop measures from the most recent start.
 */
package com.beltatia.platform.services.analytics.topaz

import android.content.Context
import android.content.SharedPreferences

/**
 * Class that tracks the total time played, persisted in shared preferences
 */

class TopazTotalTimePlayedTracker constructor(context: Context) {

    companion object {
        private const val SHARED_PREF_TAG = "TopazTotalTimePlayedTracker"
        private const val TOTAL_TIMED_PLAYED_KEY = "TOTAL_TIMED_PLAYED_KEY"

        /**
         * Gets the current time in milis
         */
        @JvmStatic
        fun getCurrentTimeInMillis() : Long {
            return System.currentTimeMillis()
        }
    }

    /**
     * The time, in milliseconds, when the current session started
     */
    internal var startSessionMS: Long = 0
        private set

    /**
     * The total amount of time played
     */
    internal var totalTimePlayedMS: Long = 0
        private set

    /**
     * Shared preferences to persist the data
     */
    private val preferences: SharedPreferences

    /**
     * Whether the player is playing or not
     */
    private var isPlaying = false

    init {
        isPlaying = true
        preferences = context.getSharedPreferences(SHARED_PREF_TAG, Context.MODE_PRIVATE)
        updateStartSessionDate()
    }

    /**
     * Get current session length
     */
    private fun currentSessionLength(): Long {
        return getCurrentTimeInMillis() - startSessionMS
    }

    /**
     * Get the time played coming from shared preferences
     */
    private fun load() {
        totalTimePlayedMS = preferences.getLong(TOTAL_TIMED_PLAYED_KEY, 0)
    }

    /**
     * Save the updated time played to shared preferences
     */
    private fun save() {
        val editor = preferences.edit()
        editor.putLong(TOTAL_TIMED_PLAYED_KEY, totalTimePlayedMS)
        editor.apply()
    }

    /**
     * Changes session attributes to start a new session
     */
    @Synchronized
    private fun updateStartSessionDate() {
        startSessionMS = getCurrentTimeInMillis()
        // Because apply() updates the in-memory preferences immediately, a load right after a
        // stopTimer sees the newly saved total.
        load()
    }

    /**
     * Updates the Total Time Played Ms
     */
    @Synchronized
    private fun updateTotalTimePlayed() {
        totalTimePlayedMS += currentSessionLength()
        save()
    }

    /**
     * Starts the tracking flow
     */
    fun startTimer() {
        updateStartSessionDate()
        isPlaying = true
    }

    /**
     * Gets the totalTimePlayedMS
     */
    fun getTotalTimePlayedMS(): Long {
        // While playing, the live session length is added to the returned value without being
        // saved.
        if (isPlaying) {
            return totalTimePlayedMS + currentSessionLength()
        }
        return totalTimePlayedMS
    }

    /**
     * Stops the timer
     */
    fun stopTimer() {
        // Example: stored total 5000, start at 1000, stop at 61000, so 60000 is added and 65000 is
        // saved. A second stop without a start between them adds nothing.
        if (isPlaying) updateTotalTimePlayed()
        isPlaying = false
    }
}
