/*
 * Identifiers of the device and of earlier installs. The legacy ids are the ones an earlier version
 * of the analytics left on the device, as LegacyTopazInfoRetriever reads them; each is empty text
 * when none was left. getAdId asks Play services for the advertising id, a blocking lookup that
 * must not run on the main thread.
 */
package com.beltatia.platform

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever

object PlatformIdentification {

    @JvmStatic
    fun getLegacyFirstInstallId(context: Context): String {
        LegacyTopazInfoRetriever.init(context)
        return LegacyTopazInfoRetriever.firstInstallId ?: ""
    }

    @JvmStatic
    fun getLegacyInstallId(context: Context, appKey: String): String {
        LegacyTopazInfoRetriever.init(context)
        return LegacyTopazInfoRetriever.getInstallId(appKey) ?: ""
    }

    @JvmStatic
    fun getAdId(context: Context): String? = AdvertisingIdClient.getAdvertisingIdInfo(context).id
}
