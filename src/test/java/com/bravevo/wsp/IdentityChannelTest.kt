/*
 * Checks the install-identity method calls on a full app run, sending each call through
 * AppRun.call and reading Reply.value or errorCode. Tests seed or remove preference entries before
 * starting the activity again, which covers a fresh install, a restart, a lost current install
 * record and ids left by earlier versions.
 */
package com.bravevo.wsp

import android.content.Context
import android.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.ShadowAdvertisingIdClient

@RunWith(RobolectricTestRunner::class)
class IdentityChannelTest {

    /**
     * JUnit creates this per test, so each test starts from a reset process with its own servers,
     * closed in stop.
     */
    private val app = AppRun()

    @After
    fun stop() = app.close()

    private fun defaultPreferences() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun installIdentityOfAFreshInstall() {
        app.start()
        val first = app.call("getFirstInstall").value as Map<*, *>
        val id = first["gameInstallId"] as String
        assertEquals("1.6.7", first["gameVersion"])
        assertEquals(179.0, first["gameBuildNumber"])
        assertEquals(id, (app.call("getCurrentInstall").value as Map<*, *>)["gameInstallId"])
        assertEquals(id, app.call("getDeviceId").value)
        assertEquals(false, app.call("isReinstall").value)
        // A fresh install has no legacy ids, and the calls answer with an empty string rather than
        // an error.
        assertEquals("", app.call("getLegacyInstallId", mapOf("appKey" to "wsp-android")).value)
        assertEquals("", app.call("getLegacyFirstInstallId").value)
    }

    @Test
    fun recordsOutliveARestartAndALostCurrentRecordMeansAReinstall() {
        app.start()
        val id = app.call("getDeviceId").value
        // A second activity in the same run keeps the preferences, so it is not a reinstall and
        // the device id is unchanged.
        app.start()
        assertEquals(false, app.call("isReinstall").value)
        assertEquals(id, app.call("getDeviceId").value)

        // Removing only current_install_json makes the next start report a reinstall: the device
        // id stays, while the current install gets a new gameInstallId.
        defaultPreferences().edit().remove("current_install_json").commit()
        app.start()
        assertEquals(true, app.call("isReinstall").value)
        assertEquals(id, app.call("getDeviceId").value)
        assertNotEquals(id, (app.call("getCurrentInstall").value as Map<*, *>)["gameInstallId"])
    }

    @Test
    fun legacyIdsAreTheOnesAnEarlierVersionLeft() {
        val context = RuntimeEnvironment.getApplication()
        // Seeds "fiu" in the default preferences and a per-appKey entry in topaz_install_ids
        // before the app starts.
        defaultPreferences().edit().putString("fiu", "legacy-first").commit()
        context.getSharedPreferences("topaz_install_ids", Context.MODE_PRIVATE).edit().putString("wsp-android", "legacy-install").commit()
        app.start()
        assertEquals("legacy-first", app.call("getLegacyFirstInstallId").value)
        assertEquals("legacy-install", app.call("getLegacyInstallId", mapOf("appKey" to "wsp-android")).value)
        // An appKey with no stored entry gives an empty string.
        assertEquals("", app.call("getLegacyInstallId", mapOf("appKey" to "other")).value)
    }

    @Test
    fun advertisingIdIsTheDevicesOrAnError() {
        app.start()
        val adId = app.call("getAdvertisementId").value as String
        // 36 characters of lowercase hex and hyphens, the length of a UUID string; a second call
        // returns the same id.
        assertTrue(adId.matches(Regex("[0-9a-f-]{36}")))
        assertEquals(adId, app.call("getAdvertisementId").value)

        // With Play services reported unavailable, the call answers with the AD_ID_ERROR code
        // instead of a value.
        ShadowAdvertisingIdClient.playServicesAvailable = false
        assertEquals("AD_ID_ERROR", app.call("getAdvertisementId").errorCode)
    }
}
