/*
 * Reads the app's version name and version code from the package manager. Both are null when the
 * package is unknown to it.
 */
package com.beltatia.platform

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object DeviceInfo {

    private fun getPackageInfo(context: Context): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String? = getPackageInfo(context)?.versionName

    @JvmStatic
    fun getAppVersionCode(context: Context): Int? = getPackageInfo(context)?.versionCode
}
