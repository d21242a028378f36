/*
 * Reads, once for the running application, what an earlier version of the analytics left on the
 * device: the first install id, kept in the default shared preferences under "fiu", and the install
 * id of each app key, kept in its own preferences file keyed by app key. Values that were never left
 * read as null.
 */
package com.beltatia.platform.services.analytics.topaz

import android.content.Context
import android.preference.PreferenceManager

object LegacyTopazInfoRetriever {

    private const val KEY_LEGACY_FIRST_INSTALL_ID = "fiu"
    private const val LEGACY_INSTALL_IDS_PREFERENCES = "topaz_install_ids"

    private var loadedFor: Context? = null

    var firstInstallId: String? = null
        private set

    private var installIds: Map<String, String> = emptyMap()

    @JvmStatic
    @Synchronized
    fun init(context: Context) {
        val applicationContext = context.applicationContext
        if (loadedFor === applicationContext) return
        firstInstallId = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getString(KEY_LEGACY_FIRST_INSTALL_ID, null)
        installIds = applicationContext.getSharedPreferences(LEGACY_INSTALL_IDS_PREFERENCES, Context.MODE_PRIVATE)
            .all.mapNotNull { (appKey, installId) -> (installId as? String)?.let { appKey to it } }.toMap()
        loadedFor = applicationContext
    }

    fun getInstallId(appKey: String): String? = installIds[appKey]
}
