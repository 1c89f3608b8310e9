/*
 * Lists the IPv4 addresses of interfaces that are up and not loopback, in enumeration order
 * without duplicates. It returns an empty list when enumeration fails or finds no interfaces.
 */
package com.belretra.pulsar.p2p

import java.net.Inet4Address
import java.net.NetworkInterface

object LocalEndpoints {
    fun ipv4(): List<String> = runCatching {
        val out = linkedSetOf<String>()
        for (nic in NetworkInterface.getNetworkInterfaces() ?: return emptyList()) {
            if (!nic.isUp || nic.isLoopback) continue
            for (addr in nic.inetAddresses) {
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    // Drops any zone suffix after '%'.
                    addr.hostAddress?.substringBefore('%')?.let(out::add)
                }
            }
        }
        out.toList()
    }.getOrDefault(emptyList())
}
