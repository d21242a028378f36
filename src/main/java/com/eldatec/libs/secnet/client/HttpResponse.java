/*
 * The outcome of one HTTP call as HttpClient fills it in: status, message, body and headers. A
 * call that failed on this side, before or without a reply, is made by forClientFailure, which keeps
 * the exception's message as the status message and -1 as the status code until a code is known.
 */
package com.eldatec.libs.secnet.client;

import java.util.List;
import java.util.Map;

/**
 * Respuesta de una petición HTTP.
 */
public class HttpResponse {

    public int statusCode;
    public String statusMessage;
    public HttpBody body;
    public Map<String, List<String>> headers;

    public static HttpResponse forClientFailure(final Exception e) {
        final HttpResponse response = new HttpResponse();
        response.statusCode = -1;
        response.statusMessage = e.getMessage();
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

}
