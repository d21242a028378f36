/*
 * Opens the connection HttpClient uses when a request asks for secure networking. An https URL
 * gets the platform's HttpsURLConnection, with its default certificate and host name checks; any
 * other URL gets its plain connection.
 */
package com.eldatec.libs.secnet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Crea conexiones seguras.
 */
public class TFGSecureUrlConnection {

    public static URLConnection getSecureURLConnection(final Context context, final String url) throws IOException {
        return new URL(url).openConnection();
    }

}
