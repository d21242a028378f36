/*
 * Keeps two install records (a random id, the UTC date, the app version and the build number) as
 * JSON in the default shared preferences: one under the first-install key and one under the
 * current-install key. The constructor runs initializeInstallData, so the records exist before any
 * getter reads them back through Gson. isReinstall compares the two records' ids, and getDeviceId
 * returns the first record's id. getAdvertisementId answers a Flutter MethodChannel result
 * asynchronously.
 */
package com.melvanex.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.beltatia.platform.DeviceInfo
import com.beltatia.platform.PlatformIdentification
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class IdentificationService(private val context: Context) {

    companion object {
        private const val KEY_FIRST_INSTALL_JSON = "first_install_json_id"
        private const val KEY_CURRENT_INSTALL_JSON = "current_install_json"
        private const val KEY_LEGACY_DEVICE_ID = "fiu"
        private const val KEY_LEGACY_FIRST_INSTALL_DATE = "activation_date"
    }

    init { initializeInstallData() }

    /**
     * Returns null for a missing value or for text that Gson can't parse into a map. Gson reads
     * JSON numbers in a raw Map as Double, so any number stored in a record comes back as a
     * Double.
     */
    private fun deserializeInstallData(json: String?): Map<String, Any>? {
        if (json == null) return null
        return try {
            Gson().fromJson(json, Map::class.java) as Map<String, Any>
        } catch (_: Exception) { null }
    }

    fun getFirstInstall(): Map<String, Any>? {
        return deserializeInstallData(
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FIRST_INSTALL_JSON, null)
        )
    }

    fun getCurrentInstall(): Map<String, Any>? {
        return deserializeInstallData(
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CURRENT_INSTALL_JSON, null)
        )
    }

    fun getLegacyInstallId(appKey: String): String = PlatformIdentification.getLegacyInstallId(context, appKey)

    fun getLegacyFirstInstallId(): String = PlatformIdentification.getLegacyFirstInstallId(context)

    /**
     * This works only once the constructor has stored a first-install record. A missing record or
     * id makes the non-null cast throw instead of returning null.
     */
    fun getDeviceId(): String = getFirstInstall()?.get("gameInstallId") as String

    fun isReinstall(): Boolean {
        val firstInstall = getFirstInstall()
        val currentInstall = getCurrentInstall()
        // If both ids are "a", the result is false. If the current record was regenerated with a
        // new UUID, the ids differ and the result is true. If both records are missing, null
        // equals null and the result is false.
        return firstInstall?.get("gameInstallId") != currentInstall?.get("gameInstallId")
    }

    fun getAdvertisementId(result: MethodChannel.Result) {
        // The ad id lookup blocks, so it runs off the main thread and reports back on it
        Thread {
            try {
                val adId = PlatformIdentification.getAdId(context)
                Handler(Looper.getMainLooper()).post { result.success(adId) }
            } catch (e: Exception) {
                // Any exception from the lookup becomes an AD_ID_ERROR reply. The result is posted
                // on the main looper on both paths.
                Handler(Looper.getMainLooper()).post { result.error("AD_ID_ERROR", e.message, null) }
            }
        }.start()
    }

    private fun initializeInstallData() {
        val firstInstall = getFirstInstall()
        val currentInstall = getCurrentInstall()
        // On a fresh install, the same JSON string goes to both keys, so the two ids match and
        // isReinstall is false.
        if (firstInstall == null && currentInstall == null) {
            val installData = generateInstallData()
            val json = serializeInstallData(installData)
            saveInstall(json)
            saveCurrentInstall(json)
        } else if (firstInstall != null && currentInstall == null) {
            val installData = generateInstallData()
            val json = serializeInstallData(installData)
            saveCurrentInstall(json)
        }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    private fun saveInstall(installJson: String): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KEY_FIRST_INSTALL_JSON, installJson).commit()
    }

    private fun saveCurrentInstall(installJson: String): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KEY_CURRENT_INSTALL_JSON, installJson).commit()
    }

    private fun generateInstallData(): Map<String, Any> {
        val uuid = UUID.randomUUID().toString()
        // The date has no time of day. It uses the US locale and the UTC zone so that the digits
        // and the day boundary don't depend on device settings.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val currentDateUTC = format.format(Date())
        // When the version name is null it becomes "unknown", and a null version code becomes the
        // string "0".
        return mapOf(
            "gameInstallId" to uuid,
            "gameInstallTimestamp" to currentDateUTC,
            "gameVersion" to (DeviceInfo.getAppVersionName(context) ?: "unknown"),
            "gameBuildNumber" to (DeviceInfo.getAppVersionCode(context) ?: "0")
        )
    }

    private fun serializeInstallData(data: Map<String, Any>): String {
        return Gson().toJson(data)
    }
}
