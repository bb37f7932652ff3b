package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetSocketAddress
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/** dnsjava can't read the device's DNS servers on Android: ask the active network for its first one, over TCP. */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val server = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers?.firstOrNull() ?: return
    setResolver(SimpleResolver(InetSocketAddress(server, SimpleResolver.DEFAULT_PORT)).apply { setTCP(true) })
}
