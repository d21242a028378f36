/*
 * The one Gson instance that analytics and purchases share.
 */
package com.beltatia.platform.services.analytics.json

import com.google.gson.Gson

object GsonProvider {
    val gsonInstance: Gson = Gson()
}
