/*
 * Checks that UserDataConsent is sent only for a granted status. After Denied, Unknown and Granted
 * in that order, the upload holds exactly one such record, with type AdvertisingIDForTargetedAds.
 */
package com.beltatia.platform.services.analytics

import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.beltatia.platform.services.playerconsent.PlayerConsent.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsConsentTest : TopazTestBase() {

    @Test
    fun grantedConsentAloneSendsUserDataConsent() {
        val consent = PlayerConsent()
        // The consent object is handed over before any status change, so all three updates reach
        // the analytics manager.
        open(consent)
        consent.updateConsentStatus(ConsentStatus.Denied)
        consent.updateConsentStatus(ConsentStatus.Unknown)
        consent.updateConsentStatus(ConsentStatus.Granted)

        val sent = upload().records().named("UserDataConsent")
        assertEquals(listOf(mapOf("type" to "AdvertisingIDForTargetedAds")), sent.map { it.attrs() })
    }
}
