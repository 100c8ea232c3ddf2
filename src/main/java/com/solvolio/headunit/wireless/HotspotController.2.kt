package com.solvolio.headunit.wireless

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

// MAC reported when the matching interface is missing or has no hardware address.
private const val FALLBACK_MAC = "02:00:00:00:00:00"

/**
 * Non-loopback IPv4 address of this device, preferring well-known soft-AP addresses.
 */
fun currentIpv4(): String? {
    val addresses = mutableListOf<String>()
    NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { iface ->
        iface.inetAddresses.asSequence().forEach { addr ->
            if (addr is Inet4Address && !addr.isLoopbackAddress) {
                addr.hostAddress?.let { addresses.add(it) }
            }
        }
    }
    // Picks the first listed soft-AP address that is present, in list order, then any 192.168.x
    // address, then any non-loopback IPv4; null when there is none.
    return listOf("192.168.43.1", "192.168.49.1", "192.168.137.1", "192.168.50.1")
        .firstOrNull { it in addresses }
        ?: addresses.firstOrNull { it.startsWith("192.168.") }
        ?: addresses.firstOrNull()
}

/** Hardware address of the interface bearing [ip], as colon-separated upper-case hex. */
fun macFor(ip: String): String {
    NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { iface ->
        if (iface.inetAddresses.asSequence().any { it.hostAddress == ip }) {
            // Stops at the first interface holding the address, even if it has no hardware
            // address.
            val bytes = iface.hardwareAddress ?: return FALLBACK_MAC
            return bytes.joinToString(":") { "%02X".format(it) }
        }
    }
    return FALLBACK_MAC
}
