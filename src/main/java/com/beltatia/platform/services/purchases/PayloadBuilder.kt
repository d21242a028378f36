/*
 * Gives the payload sent with receipt verification when it is requested; EMPTY gives none.
 */
package com.beltatia.platform.services.purchases

abstract class PayloadBuilder {
    abstract fun onPayloadRequested(): Map<String, String>?

    companion object {
        @JvmField
        val EMPTY: PayloadBuilder = object : PayloadBuilder() {
            override fun onPayloadRequested(): Map<String, String>? = null
        }
    }
}
