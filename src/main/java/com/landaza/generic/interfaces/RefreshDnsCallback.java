/*
 * Receives the string-to-string url registry once a DNS refresh finishes.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String,String> urlsRegistry);
}
