/*
 * Builds the remote config request URL and the Basic authorization header value. The
 * three-argument get picks the staging or production host, appends the app and device query string
 * from getQueryBasicParameters, and adds any extra parameters. It caches the result so that the
 * no-argument get() can return it later. getAuthProperty chooses the debug or production
 * credential constant, passes it through Cipher.decrypt and Base64-encodes the bytes into a Basic
 * header.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.os.Build
import android.util.Base64

import com.eldatec.libs.core.Cipher
import com.eldatec.libs.core.DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Remote config URL builder. Passes basic parameters and any additional ones configured to the API.
 */
internal object RemoteConfigUrl {
    private const val REMOTE_CONFIG_PRODUCTION_URL = "https://rc.example"
    private const val REMOTE_CONFIG_STAGING_URL = "https://rc-stag.example"
    private const val REMOTE_CONFIG_ENCRYPTED_CREDENTIALS = "DUlyfYJYyih9a3fn2XxVbGJ1EZ6ECBw5Vg0uoNpjDml="
    private const val REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGt2+oKQrIh4FfVPCWF8hD=="

    /**
     * Built URL (if built)
     */
    private var URL = ""
    /**
     * Encodes a generic string according to URL standards
     *
     * @param str String to encode
     * @return URL encoded string
     */
    private fun encode(str: String): String {
        // Empty input, and a failed UTF-8 encoding, both yield an empty string, so a missing value
        // produces a parameter such as region= with nothing after it.
        if (str.isNotEmpty()) {
            try {
                return URLEncoder.encode(str, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                Logger.warn(RemoteConfigUrl::class.java, e)
            }

        }
        return ""
    }

    /**
     * Returns last URL built
     *
     * @return Last URL built
     */
    @JvmStatic
    fun get(): String {
        // Returns an empty string until the three-argument get has run at least once; after that,
        // it returns the URL from the latest call, whatever context or debug flag that call used.
        return URL
    }

    /**
     * Returns the auth property.
     */
    @JvmStatic
    fun getAuthProperty (isDebug : Boolean) : String {
        val encodedCredentials = if (isDebug) {
            REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS
        } else {
            REMOTE_CONFIG_ENCRYPTED_CREDENTIALS
        }
        // The decrypted text becomes UTF-8 bytes and is Base64-encoded with NO_WRAP, so the header
        // value contains no line breaks.
        val plainEncodedCredentials = Cipher.decrypt(encodedCredentials).toByteArray(Charsets.UTF_8)
        val authToken = Base64.encodeToString(plainEncodedCredentials, Base64.NO_WRAP)
        return "Basic $authToken"
    }

    /**
     * Returns the basic query parameters used to identify a game instance for the config call to
     * remote config API
     *
     * @param context Context instance used to get the parameters.
     */
    @JvmStatic
    fun getQueryBasicParameters(context: Context): String {
        val sb = StringBuilder()
        sb.append("bundle_id=")
        val bundleId = context.packageName
        val versionCode = DeviceInfoRetriever.getAppVersionCode(context)
        var versionName = DeviceInfoRetriever.getAppVersionName(context)
        val region = DeviceInfoRetriever.getRegionCode()
        val language = DeviceInfoRetriever.getLanguageCode()
        val deviceModel = DeviceInfoRetriever.getDeviceModel()
        // A null advertising id becomes an empty string, which encode keeps empty.
        val adid = AnalyticsInfoRetriever.getLegacyAdvertisingId() ?: ""
        val activationDate = AnalyticsInfoRetriever.getLegacyActivationDate(context)
        val fiu = AnalyticsInfoRetriever.getLegacyFirstInstallId(context)
        val isFresh = AnalyticsInfoRetriever.getLegacyIsFirstRun(context)

        // Keeps only the part before the first dash, e.g. 2.4.1-rc2 becomes 2.4.1; with no dash,
        // or a dash at index 0, the name is left unchanged.
        val indexOfDash = versionName.indexOf('-')

        if (indexOfDash > 0) {
            versionName = versionName.substring(0, indexOfDash)
        }
        // build_n and fresh_install are appended raw because they are a number and a boolean;
        // every string value goes through encode.
        sb
                .append(encode(bundleId))
                .append("&platform=").append(encode("android"))
                .append("&build_n=").append(versionCode)
                .append("&game_v=").append(encode(versionName))
                .append("&lib_v=").append(encode("1.38.0"))
                .append("&os_v=").append(encode(Build.VERSION.RELEASE))
                .append("&region=").append(encode(region))
                .append("&language=").append(encode(language))
                .append("&device_type=").append(encode(deviceModel))
                .append("&adid=").append(encode(adid))
                .append("&activation_date=").append(encode(activationDate))
                .append("&fiu=").append(encode(fiu))
                .append("&fresh_install=").append(isFresh)

        return sb.toString()
    }

    /**
     * Generates the URl call remote config API endpoint API and stores it in a singleton local
     * variable
     *
     * @param context Context instance
     * @param additionalParameters Additional parameters to send to the API, optional.
     * @return Built URL string
     */
    @JvmStatic
    operator fun get(context: Context, additionalParameters: Map<String, String>?, isDebug : Boolean): String {
        val sb = StringBuilder()
        sb.append(if (isDebug) REMOTE_CONFIG_STAGING_URL else REMOTE_CONFIG_PRODUCTION_URL)
                .append("/config?")
                .append(getQueryBasicParameters(context))

        // Extra parameters follow the basic ones; only their values are URL-encoded, so keys are
        // appended exactly as given.
        if (additionalParameters != null) {
            for ((key, value) in additionalParameters) {
                sb.append("&$key=${encode(value)}")
            }
        }
        // Stored in the object's single shared field, so each build overwrites the URL from any
        // earlier call.
        this.URL = sb.toString()
        return this.URL
    }
}
