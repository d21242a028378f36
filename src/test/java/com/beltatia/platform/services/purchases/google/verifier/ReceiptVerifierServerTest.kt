/*
 * Calls ReceiptVerifierServer.verify against real local HTTP endpoints and checks how each answer
 * maps to a VerifierResultCode. An accepted receipt gives SUCCESS with a positive response
 * timestamp. A receipt whose token differs from the purchaseToken in its original JSON gives
 * FAILURE, carrying the server's error code and message. A bare 503 gives KEEP_TRYING.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ReceiptVerifierStandIn
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ReceiptVerifierServerTest {

    private val receipt = ReceiptVerifierBody(
        "", "inapp", "GPA.1", """{"productId":"gems_100","purchaseToken":"t1","packageName":"com.bravevo.wsp"}""",
        "com.bravevo.wsp", "sig", "gems_100", "t1", "USD", "", "device-1", null, "model", null, null
    )

    @Test
    fun theAnswerIsSuccessFailureWithTheServersErrorOrKeepTrying() = runBlocking {
        val verifier = ReceiptVerifierStandIn()
        // Port 0 lets the system pick a free port, and every request gets 503 with no body (length
        // -1).
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        // The finally block stops both servers even when an assertion fails.
        try {
            val address = verifier.start() + "/v4/receipts/google"
            val server = ReceiptVerifierServer()

            val valid = server.verify(address, listOf("receipts"), receipt)
            assertEquals(VerifierResultCode.SUCCESS, valid.code)
            assertTrue(valid.response!!.timestamp > 0)

            // Token t2 no longer matches t1 inside the original JSON, which the server reports as
            // a mismatch.
            val invalid = server.verify(address, emptyList(), receipt.copy(token = "t2"))
            assertEquals(VerifierResultCode.FAILURE, invalid.code)
            assertEquals(3, invalid.errorCode)
            assertEquals("mismatch: token does not match originalJson purchaseToken", invalid.errorMessage)

            val undecided = server.verify("http://127.0.0.1:${busy.address.port}/v4/receipts/google", emptyList(), receipt)
            assertEquals(VerifierResultCode.KEEP_TRYING, undecided.code)
        } finally {
            verifier.stop()
            busy.stop(0)
        }
    }
}
