/*
 * Robolectric tests of Logger. listen records each listener call as level, tag and message, and
 * ShadowLog shows what reached android.util.Log. restore turns logging off and clears the listener
 * after every test, since both are settings shared by all the tests.
 */
package com.eldatec.libs.core

import android.util.Log
import com.eldatec.libs.secnet.client.HttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val heard = mutableListOf<String>()

    private fun listen() = Logger.setListener(object : Logger.LogListener() {
        override fun onLogReceived(androidLevel: Int, tag: String, message: String?) {
            heard += "$androidLevel $tag $message"
        }
    })

    @After
    fun restore() {
        Logger.setEnabled(false)
        Logger.setListener(null)
    }

    @Test
    fun enabledLoggerPrintsVerboseAndTellsTheListenerDebug() {
        Logger.setEnabled(true)
        listen()
        Logger.log("Shop", "gems=%d", 5)

        // log formats gems=%d with 5 into gems=5 and prints it as VERBOSE, yet the listener
        // receives it as DEBUG.
        assertEquals(listOf("${Log.DEBUG} Shop gems=5"), heard)
        val printed = ShadowLog.getLogsForTag("Shop").single()
        assertEquals(Log.VERBOSE, printed.type)
        assertEquals("gems=5", printed.msg)
    }

    @Test
    fun disabledByDefaultSendsNothing() {
        assertFalse(Logger.isEnabled())
        listen()
        Logger.log("Quiet", "a")
        Logger.warn("Quiet", "b %s", "c")
        Logger.warn("Quiet", RuntimeException("d"))
        Logger.warn("Quiet", "e", RuntimeException("f"))

        assertEquals(emptyList<String>(), heard)
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("Quiet"))
    }

    @Test
    fun warningsCarryTheirMessageAndThrowable() {
        Logger.setEnabled(true)
        listen()
        val boom = RuntimeException("boom")
        Logger.warn("W", "low %s", "gems")
        Logger.warn("W", boom)
        Logger.warn("W", "failed", boom)

        // A throwable alone gives its message, and a message with a throwable gives the message, a
        // dash, then the throwable's message. Log still receives the throwable object itself.
        assertEquals(listOf("${Log.WARN} W low gems", "${Log.WARN} W boom", "${Log.WARN} W failed - boom"), heard)
        val printed = ShadowLog.getLogsForTag("W")
        assertEquals(listOf(Log.WARN, Log.WARN, Log.WARN), printed.map { it.type })
        assertSame(boom, printed[2].throwable)
    }

    @Test
    fun badFormatFallsBackToTheRawPattern() {
        Logger.setEnabled(true)
        listen()
        // %d can't take a string, and 100%s has no argument; both come out as the unformatted
        // pattern instead of failing.
        Logger.log("F", "%d gems", "many")
        Logger.warn("F", "100%s")

        assertEquals(listOf("${Log.DEBUG} F %d gems", "${Log.WARN} F 100%s"), heard)
    }

    @Test
    fun tagsAreDerivedFromStringsObjectsAndClasses() {
        Logger.setEnabled(true)
        listen()
        // The expected tags are the string itself, core:EventManager and secnet:HttpClient for
        // this library's object and class, plain StringBuilder for a JDK object, and ? for null.
        listOf("Plain", EventManager.get(), HttpClient::class.java, StringBuilder(), null).forEach { Logger.log(it, "m") }

        assertEquals(
            listOf("Plain", "core:EventManager", "secnet:HttpClient", "StringBuilder", "?").map { "${Log.DEBUG} $it m" },
            heard
        )
    }
}
