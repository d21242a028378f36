/*
 * Receives the response of an asynchronous HttpRequest, failures included.
 */
package com.eldatec.libs.secnet.client;

/**
 * Recibe la respuesta de una petición asíncrona.
 */
public interface ResponseListener {

    void onResult(HttpResponse response);

}
