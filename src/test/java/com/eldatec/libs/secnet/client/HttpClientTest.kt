package com.eldatec.libs.secnet.client

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    /** What the servers saw: "port method path?query", then what the handler adds. */
    private val seen = CopyOnWriteArrayList<String>()
    private val servers = mutableListOf<HttpServer>()

    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 means the default.
     */
    private fun server(handler: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The root context catches every path, so one handler serves /items, /pay, /loop and
            // the rest.
            createContext("/") { exchange ->
                seen += "${address.port} ${exchange.requestMethod} ${exchange.requestURI}"
                // use closes the exchange once the handler returns, which finishes the response
                // even when the handler writes no body.
                exchange.use(handler)
            }
            start()
            servers += this
        }

    private fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
        headers.forEach { (k, v) -> responseHeaders.add(k, v) }
        // In HttpServer a length of -1 means no body follows, while 0 would mean a chunked body of
        // unknown length.
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    /**
     * Gives name=value, with null as the value when the request lacked that header.
     */
    private fun HttpExchange.header(name: String) = "$name=${requestHeaders.getFirst(name)}"

    /**
     * With both timeouts set, a stuck server ends the request after 5 seconds instead of blocking
     * the test.
     */
    private fun request(url: String) = HttpRequest.create(RuntimeEnvironment.getApplication())
        .withUrl(url).withConnectTimeout(5000).withReadTimeout(5000)

    private val HttpServer.url get() = "http://127.0.0.1:${address.port}"

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    @Test
    fun requestSendsMethodQueryHeadersAndBodyAndReadsTheReply() {
        val server = server {
            seen += listOf(it.header("X-Token"), it.header("X-Raw"), it.header("Authorization"))
            seen += String(it.requestBody.readBytes(), Charsets.UTF_8)
            it.reply(201, "stored".toByteArray(), "Reply" to "yes")
        }
        val response = request("${server.url}/items?page=2").withQueryParam("q", "a b&c")
            .withHeader("X-Token", "a b").withHeader("X-Raw", "a b", false)
            .withBasicAuth("user", "pw")
            .withBody(JSONObject().put("name", "gemé")).put()

        // withHeader encodes the value as form data by default, so a space becomes +, while false
        // sends it raw.
        val sent = listOf("X-Token=a+b", "X-Raw=a b", "Authorization=Basic dXNlcjpwdw==", "{\"name\":\"gemé\"}")
        // The URL's own page=2 is kept and q is appended after it, form-encoded, so a b&c becomes
        // a+b%26c.
        assertEquals(listOf("${server.address.port} PUT /items?page=2&q=a+b%26c") + sent, seen)
        assertEquals(201, response.statusCode)
        assertEquals("stored", response.body.stringBody)
        assertEquals(listOf("yes"), response.headers["Reply"])
    }

    @Test
    fun redirectsAreFollowedDroppingCredentialsOnlyOnAHostChangeAndAtMost20Times() {
        val target = server {
            seen += listOf(it.header("Authorization"), it.header("Cookie"), it.header("X-Keep"))
            it.reply(200, "arrived".toByteArray())
        }
        val start = server {
            seen += it.header("Authorization")
            // Location holds a path on this server or a full URL on another; the query is the client's.
            when (it.requestURI.path) {
                "/loop" -> it.reply(302, headers = arrayOf("Location" to "/loop"))
                "/pay" -> it.reply(303, headers = arrayOf("Location" to "/paid"))
                else -> it.reply(301, headers = arrayOf("Location" to "${target.url}/landed"))
            }
        }
        val response = request("${start.url}/pay").withQueryParam("id", 9).withBasicAuth("user", "pw")
            .withHeader("Cookie", "s=1", false).withHeader("X-Keep", "k").get()

        val (p, t) = start.address.port to target.address.port
        val auth = "Authorization=Basic dXNlcjpwdw=="
        // The 303 from /pay to /paid stays on the same server and keeps Authorization. The 301 to
        // another port counts as a host change here: it drops Authorization and the raw Cookie but
        // keeps X-Keep. id=9 appears on every hop.
        assertEquals(
            listOf(
                "$p GET /pay?id=9", auth, "$p GET /paid?id=9", auth,
                "$t GET /landed?id=9", "Authorization=null", "Cookie=null", "X-Keep=k",
            ),
            seen
        )
        assertEquals("arrived", response.body.stringBody)

        // /loop redirects to itself forever. The client makes the first request plus 20 redirects,
        // 21 in all, then returns the last 302 as the response.
        assertEquals(302, request("${start.url}/loop").get().statusCode)
        assertEquals(21, seen.count { it.endsWith("GET /loop") })
    }

    @Test
    fun gzipBodyIsUnpacked() {
        // use closes the GZIPOutputStream before the bytes are taken, which writes the gzip
        // trailer the client needs to unpack the body.
        val packed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("unpacked text".toByteArray()) } }
        val server = server { it.reply(200, packed.toByteArray(), "Content-Encoding" to "gzip") }

        assertEquals("unpacked text", request(server.url).get().body.stringBody)
    }

    @Test
    fun errorStatusComesBackWithItsErrorBodyAndHeaders() {
        val server = server { it.reply(404, "no such item".toByteArray(), "Reason" to "gone") }
        // The test requires a 404 body and headers to be read just like those of a successful
        // reply.
        val response = request("${server.url}/items/1").delete()

        assertEquals(404, response.statusCode)
        assertEquals("no such item", response.body.stringBody)
        assertEquals(listOf("gone"), response.headers["Reason"])
    }

    @Test
    fun clientFailuresComeBackAsMinusOneInsteadOfThrowing() {
        // A string with no scheme fails inside the client, which returns status -1 with the
        // exception's message instead of throwing.
        val malformed = request("not a url").get()
        assertEquals(-1, malformed.statusCode)
        assertTrue(malformed.statusMessage.contains("no protocol"))

        // Binds a free port and closes it at once, so connecting there is refused. Both a plain
        // get and a post with a body give -1 and a null body.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        for (refused in listOf(request("http://127.0.0.1:$closedPort").get(),
                request("http://127.0.0.1:$closedPort").withBody("x").post())) {
            assertEquals(-1, refused.statusCode)
            assertNull(refused.body)
        }
    }

    @Test
    fun asyncResultArrivesOnTheMainThreadUnlessBackgroundIsAsked() {
        val server = server { it.reply(200, "ok".toByteArray()) }
        val onMain = CopyOnWriteArrayList<Boolean>()
        // The request runs on another thread but the callback waits for the main looper. So the
        // test sleeps, checks nothing ran, then idles the looper repeatedly until the result
        // arrives or 5 seconds pass.
        request(server.url).getAsync { onMain += Looper.myLooper() == Looper.getMainLooper() }
        Thread.sleep(300)
        assertEquals(emptyList<Boolean>(), onMain) // nothing runs until the main looper does
        val end = System.currentTimeMillis() + 5000
        while (onMain.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf(true), onMain)

        val done = CountDownLatch(1)
        // status is written on the callback thread and read after await, and the latch orders the
        // write before the read.
        var status = 0
        // With background handling the callback runs off the main thread, so a latch waits for it
        // instead of looper idling.
        request(server.url).withHandleResponseInBackground(true).postAsync {
            onMain += Looper.myLooper() == Looper.getMainLooper()
            status = it.statusCode
            done.countDown()
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(true, false), onMain)
        assertEquals(200, status)
    }
}
