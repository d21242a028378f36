/*
 * Runs HttpRequest objects over HttpURLConnection, either on the calling thread or on a fixed pool
 * of worker threads. execute opens a secure or plain connection and copies the request's headers,
 * timeouts and body onto it. It follows 301, 302 and 303 redirects itself by running again with a
 * new URL. The reply, or any failure, is turned into an HttpResponse instead of an exception.
 * executeAsync wraps that blocking path in a pool task and gives the result to the listener on
 * either the worker thread or the main thread, as the request asks.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Ejecuta peticiones HTTP de forma síncrona o asíncrona.
 */
public class HttpClient {

    private Handler mainThreadHandler;
    /**
     * Its size comes from the constructor; tasks beyond that many wait in the pool's queue.
     */
    private ExecutorService executorService;

    public HttpClient(final int threadCount) {
        this.executorService = Executors.newFixedThreadPool(threadCount);
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Ejecuta la petición solicitada.
     */
    @WorkerThread
    private HttpResponse execute(final Context context, final HttpRequest request, final int numRedirects) {
        // Query parameters are appended here, so each redirect round rebuilds the full URL from
        // the updated request.
        final String url = request.buildUrl();
        Logger.log(this, "Invoking: " + url);

        final HttpURLConnection connection;
        try {
            if (request.secureNetworking) {
                connection = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, url);
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }

             connection.setRequestMethod(request.method.toString());
        } catch (Exception e) {
            Logger.warn(this, "Unable to open connection", e);
            // Failures before any I/O, such as a malformed URL or an unknown method name, come
            // back as a client-failure response rather than an exception.
            return HttpResponse.forClientFailure(e);
        }

        // Configurando los headers...
        if (request.headers != null) {
            // The cast relies on withHeader storing only String keys and String values.
            for (final Map.Entry<String, String> header : ((Map<String, String>) request.headers).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        connection.setDoInput(true);
        connection.setConnectTimeout(request.connectTimeout);
        connection.setReadTimeout(request.readTimeout);

        // Configuramos el cuerpo, si lo hay...
        if (request.body != null) {
            // Output is enabled only when there is a body.
            connection.setDoOutput(true);

            OutputStreamWriter osw = null;
            try {
                // When raw bytes are present they are sent as they are. Otherwise the string is
                // written in request.encoding, which create sets to UTF-8.
                if (request.body.getRawBody() != null) {
                    final OutputStream os = connection.getOutputStream();

                    os.write(request.body.getRawBody());
                    os.flush();
                } else {
                    osw = new OutputStreamWriter(connection.getOutputStream(), request.encoding);
                    osw.write(request.body.getStringBody());
                    osw.flush();
                }
            } catch (Exception e) {
                Logger.warn(this, "Unable to output data", e);
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    // ignored
                }

                // Once writing fails the connection is dropped and no response is read.
                return HttpResponse.forClientFailure(e);
            } finally {
                try {
                    osw.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        try {
            // Desactivamos el "Follow redirect"; las redirecciones se gestionan a mano.
            connection.setInstanceFollowRedirects(false);

            connection.connect();

            // Si encontramos un código de redirección, intentamos, con
            // la URL que nos ha llegado, redirigir nuestro código.
            final int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                final String redirectLocation = connection.getHeaderField("Location");
                // Counting starts at 0 and a redirect is followed only while the count is below
                // 20, so at most 20 are followed. The 21st 3xx reply, or one without a Location
                // header, is returned like any other response.
                if (!TextUtils.isEmpty(redirectLocation) && numRedirects < 20) {
                    // The Location value, a full URL or one relative to request.url, is resolved
                    // against request.url.
                    final String newUrl = getFinalUrl(request.url, redirectLocation);
                    if (!TextUtils.equals(Uri.parse(request.url).getAuthority(), Uri.parse(newUrl).getAuthority())) {
                        // Authorization and Cookie headers are removed from the request object
                        // itself when the authority changes. They are not sent to the new host and
                        // stay removed afterwards.
                        removeCredentialHeaders(request);
                    }
                    // withUrl changes this same request, so after a redirect the caller's request
                    // holds the new URL.
                    return execute(context, request.withUrl(newUrl), numRedirects + 1);
                }
            }

            final HttpResponse response = new HttpResponse();
            response.statusCode = connection.getResponseCode();
            response.statusMessage = connection.getResponseMessage();

            // A gzip Content-Encoding is unpacked here; any other encoding is read as received.
            final InputStream is = "gzip".equals(connection.getContentEncoding()) ?
                new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();
            response.body = readStream(is);
            response.headers = connection.getHeaderFields();

            Logger.log(this, "Response: %d %s", response.getStatusCode(), response.getStatusMessage());

            return response;
        } catch (Exception e) {
            // HTTP error statuses also end up here, because getInputStream throws for them. The
            // status code and the error body are then filled in best effort, each in its own try
            // so that losing one does not lose the other.
            final HttpResponse response = HttpResponse.forClientFailure(e);
            response.headers = connection.getHeaderFields();

            try {response.statusCode = connection.getResponseCode(); } catch (Exception ex) {}
            try { response.body = connection.getErrorStream() != null ? readStream(connection.getErrorStream()) : null; } catch (Exception ex) {}

            Logger.warn(this, "Response error: " + response.getStatusCode() + " " + response.getStatusMessage(), e);
            return response;
        }
    }

    private void removeCredentialHeaders(final HttpRequest request) {
        if (request.headers == null) {
            return;
        }

        final Iterator<?> it = request.headers.keySet().iterator();
        while (it.hasNext()) {
            final Object key = it.next();
            if (key instanceof String
                    && ("Authorization".equalsIgnoreCase((String) key) || "Cookie".equalsIgnoreCase((String) key))) {
                it.remove();
            }
        }
    }

    private String getFinalUrl(final String url, final String redirectLocation) throws MalformedURLException {
        return new URL(new URL(url), redirectLocation).toString();
    }

    /**
     * Reads to the end of the stream in 1 KB chunks. The text form decodes the same bytes with the
     * platform default charset.
     */
    private HttpBody readStream(final InputStream is) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];
            int size;

            while ((size = is.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, size);
            }
            bos.flush();
        } finally {
            try {
                bos.close();
            } catch (Exception e) {
                // ignore
            }
        }

        final byte[] raw = bos.toByteArray();

        return new HttpBody(raw, new String(raw));
    }

    /**
     * Ejecuta la petición secuencialmente.
     * Este método bloquea el hilo actual hasta terminar la petición.
     */
    public final HttpResponse executeBlocking(final Context context, final HttpRequest request) {
        return execute(context, request, 0);
    }

    /**
     * Ejecuta la petición de forma asíncrona.
     * El resultado se entrega en el hilo principal, salvo que la petición
     * pida manejarlo en segundo plano.
     */
    public final void executeAsync(final Context context, final HttpRequest request,final ResponseListener listener) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = executeBlocking(context, request);
                // With a null listener the request still runs and its response is discarded.
                if (listener == null) {
                    return;
                }

                // When handleResponseInBackground is set, the listener runs on this pool thread;
                // otherwise the result is posted to the main looper.
                if (request.handleResponseInBackground) {
                    listener.onResult(response);
                } else {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(response);
                        }
                    });
                }
            }
        });
    }

}
