/*
 * The receipt verification server's API: a receipt is posted to the full address given, with the
 * enabled services as query parameters.
 */
package com.beltatia.platform.services.purchases.google.verifier

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

internal interface ReceiptVerifierService {
    @POST
    suspend fun verify(
        @Url url: String,
        @Query("enabledServices") enabledServices: List<String>,
        @Body body: ReceiptVerifierBody
    ): Response<ReceiptVerifierResponse>
}
