/*
 * Registers a listener on the given PlayerConsent that sends one fixed analytics event through the
 * given AnalyticsManager whenever the consent status is reported as Granted, and ignores the
 * should-ask callback.
 */
package com.beltatia.platform.services.analytics

import com.beltatia.platform.services.playerconsent.OnConsentUpdatedListener
import com.beltatia.platform.services.playerconsent.PlayerConsent

object AnalyticsPlayerConsentSubscriber
{
    /**
     * Listens for player consent. Once the consent is granted, it will send an analytics event.
     * Observes the result of the PlayerConsent APIs and sends UserDataConsent once the consent is granted.
     *
     */

    private fun sendPlayerConsentGrantedEvent(analytics : AnalyticsManager ) {
        analytics.sendEvent("UserDataConsent", mapOf("type" to "AdvertisingIDForTargetedAds"))
    }

    @JvmStatic
    fun subscribe(analytics: AnalyticsManager, playerConsent: PlayerConsent) {
        playerConsent.addListener(object : OnConsentUpdatedListener {
            override fun shouldAskForConsentUpdated(shouldAskForConsent: Boolean) { // not interested in this status
            }
            override fun consentStatusUpdated(consentStatus: PlayerConsent.ConsentStatus) {
                // Nothing here deduplicates, so every Granted notification sends the event again,
                // and other statuses send nothing.
                if (consentStatus == PlayerConsent.ConsentStatus.Granted) {
                    sendPlayerConsentGrantedEvent(analytics)
                }
            }
        })
    }

}
