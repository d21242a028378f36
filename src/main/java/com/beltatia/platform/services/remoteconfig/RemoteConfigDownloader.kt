/*
 * Fetches the remote config payload over HTTP on a dedicated thread and reports the outcome
 * through the given listener. run() builds the URL with RemoteConfigUrl and opens a plain
 * connection in debug mode or a secure one otherwise. It reads the whole body via downloadFile and
 * hands it to onSuccess as a UTF-8 string. Any exception along the way goes to onError instead.
 * The listener is called on this downloader thread, so callers must move results to another thread
 * themselves.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context

import com.eldatec.libs.core.Logger
import com.eldatec.libs.secnet.TFGSecureUrlConnection

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Handles the connection with remote config online and retrieves the payload.
 *
 * @param context Application context
 * @param additionalUrlParams Optional parameters to send to the API
 * @param communicationListener Listens for download results
 */
internal class RemoteConfigDownloader(
    private val context: Context,
    private val additionalUrlParams: Map<String, String>,
    private val communicationListener: RemoteConfigSource.Listener,
    private val isDebug: Boolean
) : Thread() {
    override fun run() {
        Logger.log(this, "Downloading remote config from server")

        try {
            val url = RemoteConfigUrl.get(context, additionalUrlParams, isDebug)
            Logger.log(this, "Using URL: %s", url)
            val startTime = System.currentTimeMillis()
            val conn = if (isDebug){
                URL(url).openConnection()
            } else {
                TFGSecureUrlConnection.getSecureURLConnection(context, url)
            }.apply {
                connectTimeout = 10_000 //10 seconds
                readTimeout = 30_000 //30 seconds
            }
            // The cast expects an HTTP connection; a failure in the cast, the connect or the read
            // lands in the catch below and is reported through onError.
            val response = downloadFile(conn as HttpURLConnection)
            val timeSpent = System.currentTimeMillis() - startTime
            Logger.log(this, "Payload downloaded successfully - Response code: ${conn.responseCode}, time spent: $timeSpent ms")
            communicationListener.onSuccess(String(response, Charsets.UTF_8))
        } catch (e: Exception) {
            Logger.warn(this, "Problems while fetching payload", e)
            communicationListener.onError(e)
        }
    }

    private fun downloadFile(conn: HttpURLConnection): ByteArray {
        // Set before contentLength is read, because reading it makes the connection send the
        // request, after which headers can no longer be added.
        conn.setRequestProperty("Authorization", RemoteConfigUrl.getAuthProperty(isDebug))

        val contentLength = conn.contentLength
        // Pre-sizes the buffer to the declared length when the server sends one; an unknown length
        // (-1) or 0 falls back to 8192 bytes. For example, a Content-Length of 5000 gives a
        // 5000-byte initial buffer.
        val baos = ByteArrayOutputStream(if (contentLength > 0) contentLength else 8192)
        val out = BufferedOutputStream(baos)

        try {
            val data = ByteArray(1024)

            val inp = BufferedInputStream(conn.inputStream)
            while (true) {
                val count = inp.read(data)
                if (count < 0) {
                    break; //If we have finished reading file, then exit
                }
                out.write(data, 0, count)
            }
            out.flush()
        } finally {
            // Runs even when reading fails, so the connection is released while the exception
            // still propagates to run().
            conn.disconnect()
        }

        return baos.toByteArray()
    }
}
