/*
 * The app's start. configureFlutterEngine creates the platform services and joins them to Flutter:
 * IdentificationService; the player consent and the AnalyticsManager with Topaz, fed the install
 * records and the reinstall flag; PurchasesService, created when Dart listens to the events
 * channel, with that channel's sink; and the method channel, whose method names are the two
 * services' public methods, each call handed to that method with its arguments by parameter name
 * and its return value replied.
 */
package com.bravevo.wsp

import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.melvanex.platform.IdentificationService
import com.melvanex.platform.PurchasesService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        const val METHOD_CHANNEL = "com.bravevo.wsp/platform"
        const val EVENTS_CHANNEL = "com.bravevo.wsp/purchases_events"
        private const val TOPAZ_APP_ID = "wsp-android"
    }

    private lateinit var identificationService: IdentificationService
    private lateinit var purchasesService: PurchasesService

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        identificationService = IdentificationService(this)
        val firstInstall = identificationService.getFirstInstall().orEmpty()
        AnalyticsManager.init(this, PlayerConsent())
            .withTopaz(true)
            .withTopazAppId(TOPAZ_APP_ID)
            .withFirstInstallInfo(
                text(firstInstall["gameInstallId"]),
                text(firstInstall["gameInstallTimestamp"]),
                text(firstInstall["gameVersion"]),
                text(firstInstall["gameBuildNumber"])
            )
            .withCurrentInstallInfo(text(identificationService.getCurrentInstall()?.get("gameInstallId")))
            .withReinstallFlag(identificationService.isReinstall())
            .finishInit()

        EventChannel(messenger, EVENTS_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                purchasesService = PurchasesService(this@MainActivity, AnalyticsManager.getInstance(), events)
            }

            override fun onCancel(arguments: Any?) = Unit
        })
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler(::onMethodCall)
    }

    /**
     * Install records come back from JSON, where Gson reads numbers as Double: 179.0 is given as 179.
     */
    private fun text(value: Any?): String = when (value) {
        null -> ""
        is Double -> value.toLong().toString()
        else -> value.toString()
    }

    /**
     * A method that returns nothing is replied with null.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val value: Any? = when (call.method) {
            "getFirstInstall" -> identificationService.getFirstInstall()
            "getCurrentInstall" -> identificationService.getCurrentInstall()
            "getLegacyInstallId" -> identificationService.getLegacyInstallId(call.argument("appKey")!!)
            "getLegacyFirstInstallId" -> identificationService.getLegacyFirstInstallId()
            "getDeviceId" -> identificationService.getDeviceId()
            "isReinstall" -> identificationService.isReinstall()
            "getAdvertisementId" -> return identificationService.getAdvertisementId(result)
            "initialize" -> purchasesService.initialize(
                call.argument("itemIdList")!!,
                call.argument("consumableItemIdList"),
                call.argument("enabledServices")!!,
                call.argument("startPurchaseTimeout")!!,
                call.argument("deviceId")!!
            )
            "requestProducts" -> purchasesService.requestProducts()
            "restorePurchases" -> purchasesService.restorePurchases()
            "setPayload" -> purchasesService.setPayload(call.argument("keys")!!, call.argument("values")!!)
            "buyProduct" -> purchasesService.buyProduct(call.argument("itemId")!!, call.argument("placement")!!)
            "finishTransaction" -> purchasesService.finishTransaction(call.argument("productId")!!, call.argument("transactionId")!!)
            "getProductsList" -> purchasesService.getProductsList()
            else -> return result.notImplemented()
        }
        result.success(value.takeUnless { it == Unit })
    }
}
