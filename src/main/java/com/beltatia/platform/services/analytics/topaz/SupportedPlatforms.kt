/*
 * The store platforms Topaz reports the app as running on.
 */
package com.beltatia.platform.services.analytics.topaz

enum class SupportedPlatforms {
    GOOGLE
}
