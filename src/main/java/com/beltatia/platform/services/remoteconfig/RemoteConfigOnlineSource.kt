/*
 * Starts a background download for each retrieve() call and relays its result to the caller's
 * listener on the main thread. A fresh wrapper listener is created per call. The wrapper posts
 * onSuccess or onError through a Handler bound to the main looper, so the caller is never invoked
 * on the downloader thread.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Works as a wrapper interface to handle the different events coming from RemoteConfigDownloader.
 *
 * @param context Application context
 * @param additionalUrlParams Optional parameters to send to the API
 * @param debug enables the debug mode calling the staging endpoint for the get requests
 */
internal class RemoteConfigOnlineSource(private val context: Context, private val additionalUrlParams: Map<String, String>?, private val debug: Boolean) :
    RemoteConfigSource {

    /**
     * Holds only the wrapper from the most recent retrieve(); a download started earlier still
     * delivers through its own wrapper.
     */
    private var internalListener: RemoteConfigSource.Listener? = null

    internal val mainHandler = Handler(Looper.getMainLooper())

    internal val internalListenerReference: RemoteConfigSource.Listener?
        get() = internalListener

    /**
     * Calls the download manager class with the instance of this wrapper listener, which
     * forwards the events to the listener parameter on the main thread
     *
     * @param listener Listener for this operation
     */
    override fun retrieve(listener: RemoteConfigSource.Listener?) {
        // A null caller listener still starts a download; its result is posted to the main thread
        // and then discarded.
        internalListener = object : RemoteConfigSource.Listener {
            override fun onSuccess(result: String) {
                mainHandler.post {
                    listener?.onSuccess(result)
                }
            }

            override fun onError(e: Exception) {
                mainHandler.post {
                    listener?.onError(e)
                }
            }
        }
        val wrapperListener = internalListener!!
        /*Get remote config by HTTP*/
        RemoteConfigDownloader(context, additionalUrlParams ?: emptyMap(), wrapperListener, debug).start()
    }
}
