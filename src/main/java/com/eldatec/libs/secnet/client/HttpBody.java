/*
 * Holds a body as raw bytes or as text. Requests set one of the two, while responses read by
 * HttpClient fill both from the same bytes.
 */
package com.eldatec.libs.secnet.client;

/**
 * Cuerpo de una petición o respuesta HTTP.
 */
public class HttpBody {

    public final byte[] rawBody;
    public final String stringBody;

    public HttpBody(final byte[] rawBody, final String stringBody) {
        this.rawBody = rawBody;
        this.stringBody = stringBody;
    }

    public byte[] getRawBody() {
        return rawBody;
    }

    public String getStringBody() {
        return stringBody;
    }

}
