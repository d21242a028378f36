/*
 * Starts AnalyticsManager with Topaz on and watches what it does, giving each test a fresh
 * collector whose URL is published through a system property before analytics is initialised.
 * Process-wide state is reset both before and after each test. start builds a resumed activity,
 * initialises analytics and then registers Watch to record posted events and session starts and
 * ends. open, pause, resume and upload each read a count first, act, then poll with until until
 * that count grows, so tests must wait through these helpers rather than assume work finished
 * synchronously. The companion extensions read fields from upload JSON.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.bravevo.wsp.AppRun
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import standin.TopazCollectorStandIn
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Starts analytics as the program does and reads what reaches the Topaz collector stand-in. */
abstract class TopazTestBase {
    val collector = TopazCollectorStandIn()
    /**
     * Uses a copy-on-write list and atomic counters so callbacks from any thread can be read while
     * the test thread polls.
     */
    val watch = Watch()
    lateinit var controller: ActivityController<Activity>
    val analytics: AnalyticsManager get() = AnalyticsManager.getInstance()

    class Watch : AnalyticsListener {
        val posted = CopyOnWriteArrayList<Triple<String, Map<String, String>, Boolean>>()
        val started = AtomicInteger()
        val ended = AtomicInteger()
        override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
            // HashMap(params) copies the map, so later changes by the caller do not alter the
            // recorded event.
            posted += Triple(name, HashMap(params), unique)
        }
        override fun onSessionStarted() { started.incrementAndGet() }
        override fun onSessionEnded() { ended.incrementAndGet() }
    }

    @Before fun startCollector() {
        // Clears static state an earlier test left before anything starts.
        AppRun.resetProcess()
        // The URL must be set before start() initialises analytics, which happens later inside the
        // test body.
        System.setProperty(URL_PROPERTY, collector.start())
    }

    @After fun stopCollector() {
        collector.stop()
        // Resetting after the collector stops keeps this test's static session from carrying into
        // the next test.
        AppRun.resetProcess()
    }

    /** A resumed plain activity, then finishInit; the session opens once the main looper runs. */
    fun start(consent: PlayerConsent = PlayerConsent(), configure: AnalyticsManager.Builder.() -> Unit = {}) {
        // setup() drives the activity through create, start and resume, so analytics is
        // initialised against a resumed activity.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // configure runs after the Topaz settings, so a test can override them before finishInit.
        AnalyticsManager.init(controller.get(), consent).withTopaz(true).withTopazAppId(APP_ID)
            .apply(configure).finishInit()
        // Added after finishInit, so Watch only sees callbacks from then on.
        analytics.addListener(watch)
    }

    /** The resume task posts the foreground event once the session has started and flushed its queue. */
    private fun foregrounds() = watch.posted.count { it.first == FOREGROUND }

    fun open(consent: PlayerConsent = PlayerConsent(), configure: AnalyticsManager.Builder.() -> Unit = {}) {
        // Counting first keeps an earlier session in the same test from satisfying this wait: with
        // 1 foreground event seen, it waits for a second.
        val seen = foregrounds()
        start(consent, configure)
        until("session start") { foregrounds() > seen }
    }

    fun pause(activity: ActivityController<*> = controller) {
        // Waits on the end counter, since pausing ends the session instead of posting a foreground
        // event.
        val ends = watch.ended.get()
        activity.pause()
        until("session end") { watch.ended.get() > ends }
    }

    fun resume(activity: ActivityController<*> = controller) {
        val seen = foregrounds()
        activity.resume()
        until("session start") { foregrounds() > seen }
    }

    /** Triggers an upload and returns the upload that reaches the collector. */
    fun upload(): JsonObject {
        // The index of the first new upload: with 2 uploads already received, uploads()[2] is the
        // one caused by this trigger.
        val before = collector.uploads().size
        analytics.triggerAllEventsUpload()
        until("an upload") { collector.uploads().size > before }
        return collector.uploads()[before]
    }

    companion object {
        const val URL_PROPERTY = "topaz.collector.url"
        const val APP_ID = "test-app"
        const val FOREGROUND = "catalog.libs.analytics.AppEnteredForeground"

        /**
         * Polls every 20 ms through AppRun.pass, which also advances the main looper, so
         * looper-posted work runs while waiting. The condition is checked before the deadline, and
         * the test fails after timeoutMs (10 s by default).
         */
        fun until(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
                AppRun.pass(20)
            }
        }

        fun JsonObject.records(): List<JsonObject> = getAsJsonArray("records").map { it.asJsonObject }

        /**
         * Keeps only records whose type is "event", so other record types with the same name are
         * skipped.
         */
        fun List<JsonObject>.named(name: String) = filter { it.str("type") == "event" && it.str("name") == name }

        /**
         * Returns null for a missing key or a JSON null instead of throwing on asString.
         */
        fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

        /**
         * A record without an attributes object gives an empty map.
         */
        fun JsonObject.attrs(): Map<String, String> =
            getAsJsonObject("attributes")?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap()
    }
}
