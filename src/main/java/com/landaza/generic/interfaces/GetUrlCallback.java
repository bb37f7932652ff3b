/*
 * Receives a url lookup's result: the url, or an error with its code.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {

    void onUrlFound(String url);

    void onError(String message, int code);
}
