/*
 * Drives AnalyticsManager end to end against a local collector. Events and screens reach an upload
 * carrying the app key and the header. Uploads are triggered by count, by timer and on demand. A
 * refused upload keeps its records for the next one, and modifiers and listeners act when events
 * are sent. until polls a condition up to a timeout, and AppRun.pass lets time go by.
 */
package com.beltatia.platform.services.analytics

import android.os.Looper
import android.os.SystemClock
import com.bravevo.wsp.AppRun
import com.bravevo.wsp.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsTest : TopazTestBase() {

    @Test
    fun eventsReachTheCollectorWithTheHeaderAndLeaveTheStore() {
        // Starting MainActivity runs its analytics init with the app id "wsp-android", which is
        // read back below as appKey.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs what the start posted to the main looper before the header modifiers are added.
        shadowOf(Looper.getMainLooper()).idle()
        analytics.addHeaderModifier(object : AnalyticsHeaderModifier {
            override fun editHeader(header: MutableMap<String, String>) {
                header[AnalyticsManager.ANALYTICS_PLAYER_ID_IDENTIFIER_KEY] = "player-7"
            }
        })
        analytics.addHeaderModifier("locale", "pt-BR")
        analytics.sendEvent("level_up", mapOf("level" to "3"))
        analytics.trackScreen("shop")

        val body = upload()
        assertEquals("wsp-android", body.str("appKey"))
        // The player id key set by the object modifier shows up as "TFGPlayerId". "WLSAccountId"
        // is present but empty, since no modifier sets it.
        assertEquals(
            mapOf("TFGPlayerId" to "player-7", "WLSAccountId" to "", "locale" to "pt-BR"),
            body.getAsJsonObject("header").entrySet().associate { it.key to it.value.asString })
        val first = body.records()
        val level = first.named("level_up").single()
        assertEquals(mapOf("level" to "3"), level.attrs())
        assertNotNull(level.str("sessionId"))
        assertEquals("shop", first.single { it.str("type") == "screen" }.str("name"))

        analytics.sendEvent("after")
        val second = upload().records()
        assertEquals(1, second.named("after").size)
        // Ids from the first upload. The second upload must contain none of them, showing that
        // uploaded records are removed from the store.
        val firstIds = first.map { it.str("id") }.toSet()
        assertTrue("resent: $second", second.none { it.str("id") in firstIds })
    }

    @Test
    fun thirtiethTagSinceTheLastUploadTriggersAnUpload() {
        open()
        upload() // resets the count
        // Twenty-nine tags stay below the count. After 500 ms, only the upload that reset the
        // count exists.
        repeat(29) { analytics.sendEvent("tag_$it") }
        AppRun.pass(500)
        assertEquals(1, collector.uploads().size)

        analytics.sendEvent("tag_29")
        until("an upload by count") { collector.uploads().size == 2 }
        // The count-triggered upload holds exactly these thirty records in send order, with no
        // other records.
        assertEquals((0..29).map { "tag_$it" }, collector.uploads()[1].records().map { it.str("name") })
    }

    @Test
    fun timerUploadsThirtySecondsAfterTheSessionOpens() {
        val opened = SystemClock.uptimeMillis()
        open()
        analytics.sendEvent("tick")
        // The scheduler waits on the main looper but measures System.currentTimeMillis(), which
        // Robolectric does not move: both clocks must pass together (the looper's alone uploads
        // nothing), so this test takes 30 s.
        until("an upload by timer", timeoutMs = 45_000) { collector.uploads().isNotEmpty() }
        val after = SystemClock.uptimeMillis() - opened
        // Measured from before open, so the upload must land between 30 and 33 s.
        assertTrue("uploaded after $after ms", after in 30_000..33_000)
        assertEquals(1, collector.uploads()[0].records().named("tick").size)
    }

    @Test
    fun refusedUploadIsKeptAndSentWithTheNext() {
        val attempts = AtomicInteger()
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        // Every request gets 503 with no body (length -1) and is counted.
        refusing.createContext("/") { it.sendResponseHeaders(503, -1); attempts.incrementAndGet(); it.close() }
        refusing.start()
        try {
            // Saved so the collector address can be set back before the next upload.
            val collectorUrl = System.getProperty(URL_PROPERTY)
            open()
            analytics.sendEvent("kept")
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:${refusing.address.port}")
            // Forces an upload right away to the refusing address.
            analytics.triggerAllEventsUpload()
            until("refused upload") { attempts.get() == 1 }
            System.setProperty(URL_PROPERTY, collectorUrl)

            analytics.sendEvent("next")
            val records = upload().records()
            assertEquals(1, records.named("kept").size)
            assertEquals(1, records.named("next").size)
            // The retried upload has both the kept and the new record and just one open record, so
            // the refusal did not duplicate anything.
            assertEquals(1, records.count { it.str("type") == "open" })
        } finally {
            refusing.stop(0)
        }
    }

    @Test
    fun modifiersRunAtSendTimeAndListenersHearEachPost() {
        val level = object : AnalyticsEventModifier {
            override fun editParameters(eventName: String, params: MutableMap<String, String>) {
                params["level"] = "7"
            }
        }
        // level is installed at start, before the session opens.
        start { withModifier(level) }
        // The parameter with an empty value never appears, neither in the upload nor in what
        // listeners hear.
        analytics.sendEvent("early", mapOf("a" to "1", "empty" to "")) // before the session opens
        val version = object : AnalyticsEventModifier {
            override fun editParameters(eventName: String, params: MutableMap<String, String>) {
                params["version"] = "2.$eventName"
            }
        }
        // Added after "early" was sent but still applied to it: modifiers run when the queued
        // event actually goes out, and version reads the event name, giving "2.early".
        analytics.addEventModifier(version)
        until("session start") { watch.started.get() == 1 }
        // Removed before "late", so "late" carries only the version key.
        analytics.removeEventModifier(level)
        analytics.sendEvent("late")

        val records = upload().records()
        assertEquals(
            mapOf("a" to "1", "level" to "7", "version" to "2.early", "event_sent_on_closed_session" to "true"),
            records.named("early").single().attrs())
        assertEquals(mapOf("version" to "2.late"), records.named("late").single().attrs())
        // Listeners hear "early" twice, once when sent and once when re-sent on the opened session
        // with the closed-session flag. Then come the foreground event and "late". No posted
        // parameters include modifier keys.
        assertEquals(
            listOf(
                Triple("early", mapOf("a" to "1"), false),
                Triple("early", mapOf("a" to "1", "event_sent_on_closed_session" to "true"), false),
                Triple(FOREGROUND, emptyMap(), false),
                Triple("late", emptyMap<String, String>(), false)),
            watch.posted.toList())
    }
}
