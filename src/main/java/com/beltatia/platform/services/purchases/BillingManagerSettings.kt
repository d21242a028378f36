/*
 * What every billing manager needs: the activity purchases run from, the analytics that billing
 * events go to, the listener told of results and the device id sent with receipts.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import com.beltatia.platform.services.analytics.IAnalyticsManager

class BillingManagerSettings(
    val activity: Activity,
    val analyticsManager: IAnalyticsManager,
    val billingListener: BillingListener,
    val deviceId: String
)
