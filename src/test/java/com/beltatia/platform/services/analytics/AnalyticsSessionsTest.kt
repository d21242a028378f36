/*
 * Tests sessions. MainActivity's lifecycle opens, closes and reopens sessions with fresh ids.
 * Events sent while closed are queued and go out in the next session with
 * event_sent_on_closed_session. sendEventOnce keeps only the first event of a name. The total time
 * played is stored in shared preferences and survives a process reset.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import android.os.Looper
import com.bravevo.wsp.AppRun
import com.bravevo.wsp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsSessionsTest : TopazTestBase() {

    /**
     * Returns -1 when nothing has been saved, so the >= checks below fail in that case.
     */
    private fun totalTimePlayed(): Long = RuntimeEnvironment.getApplication()
        .getSharedPreferences("TopazTotalTimePlayedTracker", Context.MODE_PRIVATE)
        .getLong("TOTAL_TIMED_PLAYED_KEY", -1)

    @Test
    fun mainActivityLifecycleOpensClosesAndReopensTheSession() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        analytics.addListener(watch)
        analytics.sendEvent("in_first")
        // 300 ms pass while the session is open, so the saved total must reach at least 300.
        AppRun.pass(300)

        pause(main)
        // Sent while the session is closed, so it is queued.
        analytics.sendEvent("while_paused", mapOf("k" to "v"))
        resume(main)

        val records = upload().records()
        val opens = records.filter { it.str("type") == "open" }
        val close = records.single { it.str("type") == "close" }
        assertEquals(2, opens.size)
        val first = opens[0].str("sessionId")
        val second = opens[1].str("sessionId")
        assertNotNull(first)
        assertNotEquals(first, second)
        assertEquals(first, records.named("in_first").single().str("sessionId"))
        assertNull(records.named("in_first").single().attrs()["event_sent_on_closed_session"])
        assertEquals(first, close.str("sessionId"))
        // The close record comes before the second open record in the upload.
        assertTrue(records.indexOf(close) < records.indexOf(opens[1]))
        val queued = records.named("while_paused").single()
        // The queued event takes the id of the session it is finally sent in, not of the one that
        // was closed when it was sent.
        assertEquals(second, queued.str("sessionId"))
        assertEquals(mapOf("k" to "v", "event_sent_on_closed_session" to "true"), queued.attrs())
        assertTrue("total time played ${totalTimePlayed()}", totalTimePlayed() >= 300)
    }

    @Test
    fun sendEventOnceSendsOnceAndQueuesOneCopyWhileClosed() {
        open()
        assertTrue(analytics.sendEventOnce("tutorial_done", mapOf("step" to "1")))
        // Same name again: returns false and sends nothing, so step 1 stays.
        assertFalse(analytics.sendEventOnce("tutorial_done", mapOf("step" to "2")))
        pause()
        // While closed, the first call is queued and the second is refused. After resume, even a
        // third call returns false, and the upload holds one rated_app with stars 5 and the flag.
        analytics.sendEventOnce("rated_app", mapOf("stars" to "5"))
        analytics.sendEventOnce("rated_app", mapOf("stars" to "4"))
        resume()
        assertFalse(analytics.sendEventOnce("rated_app", mapOf("stars" to "3")))

        val records = upload().records()
        assertEquals(mapOf("step" to "1"), records.named("tutorial_done").single().attrs())
        val rated = records.named("rated_app").single()
        assertEquals(mapOf("stars" to "5", "event_sent_on_closed_session" to "true"), rated.attrs())
        assertNotNull(rated.str("sessionId"))
    }

    @Test
    fun totalTimePlayedAddsOpenTimeOnlyAndOutlivesTheProcess() {
        open()
        AppRun.pass(700)
        pause()
        val afterFirst = totalTimePlayed()
        assertTrue("first session $afterFirst", afterFirst >= 700)

        // Time while closed is not counted, so the second session adds at least 700 but less than
        // 1500.
        AppRun.pass(1500) // closed: not played
        resume()
        AppRun.pass(700)
        pause()
        val second = totalTimePlayed() - afterFirst
        assertTrue("second session added $second", second in 700 until 1500)

        // A new process reads the saved total and adds to it.
        AppRun.resetProcess()
        open()
        AppRun.pass(500)
        pause()
        // At least 500 shows the new process read the saved total and added to it, instead of
        // starting over.
        val third = totalTimePlayed() - afterFirst - second
        assertTrue("third session added $third", third in 500 until 1500)
    }
}
