/*
 * The HTTP verbs an HttpRequest can be sent with; toString gives the method name that
 * HttpURLConnection expects.
 */
package com.eldatec.libs.secnet.client;

/**
 * Métodos HTTP.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
