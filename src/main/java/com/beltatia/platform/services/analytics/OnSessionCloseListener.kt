/*
 * Told by the Topaz session each time it closes. The default listener does nothing.
 */
package com.beltatia.platform.services.analytics

interface OnSessionCloseListener {
    fun onSessionClose()

    companion object {
        @JvmStatic
        fun createDefaultSessionCloseListener(): OnSessionCloseListener = object : OnSessionCloseListener {
            override fun onSessionClose() = Unit
        }
    }
}
