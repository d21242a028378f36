/*
 * Posts a receipt to the verification server and reads its answer: 2xx is SUCCESS with the
 * response, 4xx is FAILURE with the errorCode and errorMessage the server sent, and anything else,
 * the server not having decided, is KEEP_TRYING. Network errors are thrown to the caller.
 */
package com.beltatia.platform.services.purchases.google.verifier

import org.json.JSONObject

internal class ReceiptVerifierServer {

    class VerifierResult(
        val code: VerifierResultCode,
        val response: ReceiptVerifierResponse? = null,
        val errorCode: Int? = null,
        val errorMessage: String? = null
    )

    suspend fun verify(serverAddress: String, enabledServices: List<String>, body: ReceiptVerifierBody): VerifierResult {
        val answer = ServiceFactory.receiptVerifierService.verify(serverAddress, enabledServices, body)
        return when (answer.code()) {
            in 200..299 -> VerifierResult(VerifierResultCode.SUCCESS, response = answer.body())
            in 400..499 -> {
                val error = try {
                    JSONObject(answer.errorBody()?.string().orEmpty())
                } catch (_: Exception) {
                    JSONObject()
                }
                VerifierResult(
                    VerifierResultCode.FAILURE,
                    errorCode = error.optInt("errorCode", answer.code()),
                    errorMessage = error.optString("errorMessage").ifEmpty { null }
                )
            }
            else -> VerifierResult(VerifierResultCode.KEEP_TRYING)
        }
    }
}
