/*
 * Gives the game's own player id, sent with receipt verification; EMPTY gives none.
 */
package com.beltatia.platform.services.purchases

interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?

    companion object {
        @JvmField
        val EMPTY: CustomPlayerIdProvider = object : CustomPlayerIdProvider {
            override fun onCustomPlayerIdRequested(): String? = null
        }
    }
}
