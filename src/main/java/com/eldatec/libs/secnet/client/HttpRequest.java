/*
 * Mutable builder describing one HTTP call: URL, method, query parameters, headers, body, timeouts
 * and delivery options. create fills in the defaults, and each with method changes a field and
 * returns the same object. Each verb method sets the method and passes the object to its
 * HttpClient, either blocking or with a listener. The client reads the public fields directly and
 * may change url and headers while following redirects, so the object shows those changes after
 * the call.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Crea los detalles de una petición HTTP.
 */
public class HttpRequest {

    private static final String CHARSET = "UTF-8";
    /**
     * Used by every request that does not call withHttpClient, so all such requests share its four
     * worker threads.
     */
    private static final HttpClient defaultHttpClient = new HttpClient(4);

    private HttpClient customHttpClient;
    /**
     * create stores the application context, so the request does not keep the Context it was
     * given.
     */
    public Context context;

    public boolean secureNetworking;
    public boolean handleResponseInBackground;

    public String encoding;
    public int connectTimeout, readTimeout;

    public HttpMethod method;
    public String url;

    /**
     * Raw HashMaps holding String keys and already encoded String values; buildUrl and HttpClient
     * cast them back to Map<String, String>.
     */
    public HashMap queryParams;
    public HashMap headers;
    public HttpBody body;

    public static HttpRequest create(final Context context) {
        final HttpRequest result = new HttpRequest();

        result.customHttpClient = defaultHttpClient;
        result.context = context.getApplicationContext();
        result.method = HttpMethod.GET;

        // Defaults: 30-second connect and read timeouts, secure networking on, async results on
        // the main thread, and UTF-8 for text bodies.
        return result.withConnectTimeout(30000)
                .withReadTimeout(30000)
                .withSecureNetworking(true)
                .withHandleResponseInBackground(false)
                .withEncoding(CHARSET);
    }

    @WorkerThread
    public final HttpResponse execute() {
        // Blocks until the whole exchange, including any redirects, is finished.
        return customHttpClient.executeBlocking(context, this);
    }

    public final void executeAsync(final ResponseListener listener) {
        customHttpClient.executeAsync(context, this, listener);
    }

    /**
     * Values were URL-encoded when added; keys are appended as given. For url u with params a=1
     * and b=x y, the result is u?a=1&b=x+y, in HashMap order, so the order is not fixed; a url
     * that already has a query gets them after an '&'. With no params, url is returned unchanged.
     */
    public String buildUrl() {
        if (queryParams == null || queryParams.isEmpty()) {
            return this.url;
        }

        final StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (final Map.Entry<String, String> entry : ((Map<String, String>) queryParams).entrySet()) {
            sb.append(first && !url.contains("?") ? '?' : '&');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }

        return url + sb.toString();
    }

    /**
     * Realiza la operación y retorna la respuesta,
     * bloqueando el hilo actual.
     */
    @WorkerThread
    public HttpResponse delete() {
        // Each verb method leaves method set to its verb on this object, and later calls keep it
        // unless they set it again.
        this.method = HttpMethod.DELETE;
        return execute();
    }

    /**
     * Realiza la operación en otro hilo y retorna el control
     * al hilo actual.
     */
    public void deleteAsync(@Nullable final ResponseListener listener) {
        this.method = HttpMethod.DELETE;
        this.executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse get() {
        this.method = HttpMethod.GET;
        return execute();
    }

    public void getAsync(@Nullable final ResponseListener listener) {
        this.method = HttpMethod.GET;
        this.executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse head() {
        this.method = HttpMethod.HEAD;
        return execute();
    }

    public void headAsync(@Nullable final ResponseListener listener) {
        this.method = HttpMethod.HEAD;
        this.executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse options() {
        this.method = HttpMethod.OPTIONS;
        return execute();
    }

    public void optionsAsync(@Nullable final ResponseListener listener) {
        this.method = HttpMethod.OPTIONS;
        this.executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse post() {
        this.method = HttpMethod.POST;
        return execute();
    }

    public void postAsync(@Nullable final ResponseListener listener) {
        this.method = HttpMethod.POST;
        this.executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse put() {
        this.method = HttpMethod.PUT;
        return execute();
    }

    public void putAsync(@Nullable final ResponseListener listener) {
        this.method = HttpMethod.PUT;
        this.executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse trace() {
        this.method = HttpMethod.TRACE;
        return execute();
    }

    public void traceAsync(@Nullable final ResponseListener listener) {
        this.method = HttpMethod.TRACE;
        this.executeAsync(listener);
    }

    public HttpRequest withBasicAuth(final String username, final String password) {
        // Username and password are joined as user:pass, Base64-encoded on one line and stored
        // without URL-encoding so the header keeps its exact form. Any earlier Authorization value
        // is replaced.
        withHeader(
                "Authorization",
                "Basic ".concat(Base64.encodeToString(username.concat(":").concat(password).getBytes(), Base64.NO_WRAP)),
                false
        );
        return this;
    }

    public HttpRequest withBody(final byte[] body) {
        // Replaces any earlier body; HttpClient writes these bytes unchanged.
        this.body = new HttpBody(body, null);
        return this;
    }

    public HttpRequest withBody(final String body) {
        // The text is converted with the request's encoding when sent.
        this.body = new HttpBody(null, body);
        return this;
    }

    public HttpRequest withConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * Atajo de withHeader("Content-Type", type, false).
     */
    public HttpRequest withContentType(final String type) {
        return withHeader("Content-Type", type, false);
    }

    public HttpRequest withEncoding(final String encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * Si está activado, el listener de las peticiones asíncronas se invoca
     * en el hilo de trabajo; si no, en el hilo principal.
     */
    public HttpRequest withHandleResponseInBackground(final boolean handleResponseInBackground) {
        this.handleResponseInBackground = handleResponseInBackground;
        return this;
    }

    /**
     * Por defecto, las cabeceras que se añaden serán codificadas en UTF-8.
     */
    public HttpRequest withHeader(final String key, final Object value) {
        // URL-encoding turns a value such as a b into a+b; call the three-argument form with false
        // to keep the value as given.
        return withHeader(key, value, true);
    }

    /**
     * Inserta una serie de cabeceras.
     */
    public HttpRequest withHeaders(final Map<String, Object> headersMap, final boolean encoding) {
        for (final Map.Entry<String, Object> entry : headersMap.entrySet()) {
            withHeader(entry.getKey(), entry.getValue(), encoding);
        }

        return this;
    }

    /**
     * Por defecto se usa un cliente compartido por todas las peticiones.
     */
    public HttpRequest withHttpClient(final HttpClient client) {
        this.customHttpClient = client;
        return this;
    }

    /**
     * Añade el parametro a la URL. El valor se codifica en UTF-8.
     */
    public HttpRequest withQueryParam(final String key, final Object value) {
        if (queryParams == null) {
            // Keys are not encoded, and a repeated key keeps only the last value.
            queryParams = new HashMap();
        }

        try {
            // A null value becomes the text null.
            final String stringValue = String.valueOf(value);

            queryParams.put(key, URLEncoder.encode(stringValue, CHARSET));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalArgumentException("Invalid query param: " + key + '=' + value, e);
        }

        return this;
    }

    public HttpRequest withReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * Si está activado, la conexión se abrirá de manera segura.
     */
    public HttpRequest withSecureNetworking(final boolean secure) {
        this.secureNetworking = secure;
        return this;
    }

    public HttpRequest withUrl(final String url) {
        this.url = url;
        return this;
    }

    /**
     * Si "encoded" está activado, el valor de la cabecera se codifica en UTF-8.
     */
    public HttpRequest withHeader(final String key, final Object value, final boolean encoded) {
        if (headers == null) {
            headers = new HashMap();
        }
        try {
            final String stringValue = String.valueOf(value);
            // Header names are stored as given, and a repeated name replaces the earlier value,
            // including one set by withBasicAuth or withContentType.
            headers.put(key, encoded ? URLEncoder.encode(stringValue, CHARSET) : stringValue);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Invalid header: " + key + '=' + value, e);
        }

        return this;
    }

    /**
     * Inserta una serie de cabeceras.
     * Por defecto, las cabecera que se añaden serán codificadas.
     */
    public HttpRequest withHeaders(final Map<String, Object> headersMap) {
        for (final Map.Entry<String, Object> entry : headersMap.entrySet()) {
            withHeader(entry.getKey(), entry.getValue());
        }

        return this;
    }


    public HttpRequest withBody(final JSONObject body) {
        // The JSON is turned into text now, so later changes to the object are not sent.
        this.body = new HttpBody(null, body.toString());
        return this;
    }


}
