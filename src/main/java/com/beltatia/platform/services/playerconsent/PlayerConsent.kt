/*
 * The player's data consent. Each answer the player gives through updateConsentStatus is told to
 * every listener, together with whether the player should still be asked, which is so only while the
 * status is Unknown.
 */
package com.beltatia.platform.services.playerconsent

import java.util.concurrent.CopyOnWriteArrayList

class PlayerConsent {

    enum class ConsentStatus {
        Unknown, Granted, Denied
    }

    private val listeners = CopyOnWriteArrayList<OnConsentUpdatedListener>()

    fun addListener(listener: OnConsentUpdatedListener) {
        listeners.add(listener)
    }

    fun updateConsentStatus(status: ConsentStatus) {
        for (listener in listeners) {
            listener.consentStatusUpdated(status)
            listener.shouldAskForConsentUpdated(status == ConsentStatus.Unknown)
        }
    }
}
