/*
 * Told by PlayerConsent when the player's consent status changes, and whether the player should
 * still be asked.
 */
package com.beltatia.platform.services.playerconsent

interface OnConsentUpdatedListener {
    fun shouldAskForConsentUpdated(shouldAskForConsent: Boolean)
    fun consentStatusUpdated(consentStatus: PlayerConsent.ConsentStatus)
}
