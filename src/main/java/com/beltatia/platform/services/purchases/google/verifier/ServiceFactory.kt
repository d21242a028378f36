/*
 * Lazily builds one Gson-backed Retrofit instance on first use and hands out
 * ReceiptVerifierService proxies created from it.
 */
package com.beltatia.platform.services.purchases.google.verifier

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ServiceFactory {

    private val retrofit : Retrofit by lazy(::buildRetrofit)

    private fun buildRetrofit() : Retrofit =
         Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl("https://receipts-verifier.example")
            .build()

    /**
     * A getter, so every access calls retrofit.create and returns a new proxy, while the Retrofit
     * instance is shared.
     */
    val receiptVerifierService get() = retrofit.create(ReceiptVerifierService::class.java)
}
