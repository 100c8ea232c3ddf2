/*
 * Finds or creates a Wi-Fi network for the phone to join and returns its SSID, passphrase, IPv4
 * address, MAC and port as an AccessPoint. ensure tries three sources in order: a saved SSID on
 * the existing network, a local-only hotspot, then a Wi-Fi Direct group. Each failure comes back
 * as a null access point with a reason. The platform callbacks run on the main looper while ensure
 * blocks on latches, so ensure has to be called from another thread. reservation and p2pChannel
 * record what was started, and close uses them to tear it down.
 */
package com.solvolio.headunit.wireless

import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.solvolio.headunit.protocol.AccessPoint

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Owns the wireless access point for one wireless session. The head unit's own radio becomes the access
 * point and the phone joins it. A manually configured hotspot overrides auto.
 */
class HotspotController(context: Context) {
    private val app = context.applicationContext
    private val wifi = app.getSystemService(WifiManager::class.java)

    /**
     * Set in onStarted and released by close.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    /**
     * Set in startWifiDirect so close can remove the group.
     */
    private var p2pChannel: WifiP2pManager.Channel? = null

    /** Blocks the calling (non-main) thread until a hotspot is up or we give up. */
    @Suppress("DEPRECATION")
    fun ensure(manualSsid: String, manualPassword: String, port: Int, log: (String) -> Unit): HotspotResult {
        // The saved-hotspot path starts nothing itself. It only needs an IPv4 address on this
        // device, and the MAC is taken from the interface holding that address.
        if (manualSsid.isNotBlank()) {
            val ip = waitForIp()
            return if (ip != null) {
                val ap = AccessPoint(manualSsid, manualPassword, macFor(ip), ip, port)
                log("Using saved hotspot ${ap.ssid}${ap.ip}")
                HotspotResult(ap, "Saved hotspot")
            } else {
                HotspotResult(null, "Saved hotspot \"$manualSsid\" is set, but this stereo has no Wi-Fi IP yet")
            }
        }
        // Only when the local hotspot yields no access point is its reason logged and Wi-Fi Direct
        // tried.
        val local = startLocalHotspot(port, log)
        if (local.accessPoint != null) return local
        // Fall back to Wi-Fi Direct, whose group exposes SSID and passphrase.
        log(local.detail)
        return startWifiDirect(port, log)
    }

    /** Idempotent: tears down whatever is up on this controller. Safe after a failed [ensure]. */
    fun close() {
        // Teardown errors are ignored, so close still clears reservation and goes on to the Wi-Fi
        // Direct group.
        try {
            reservation?.close()
        } catch (_: Exception) {}
        reservation = null
        val manager = app.getSystemService(WifiP2pManager::class.java) ?: return
        val channel = p2pChannel ?: return
        try {
            manager.removeGroup(channel, null)
        } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun startLocalHotspot(port: Int, log: (String) -> Unit): HotspotResult {
        // Either callback counts the latch down once, after result has been set.
        val latch = CountDownLatch(1)
        val result = AtomicReference<HotspotResult>()
        // The callbacks are delivered on the main thread, which must stay free while this method
        // waits on the latch.
        val handler = Handler(Looper.getMainLooper())
        try {
            wifi.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                        // Stored even if ensure has already timed out, so close can still release
                        // it.
                        reservation = res
                        // The IP is waited for off the main looper that delivers this callback.
                        thread(name = "hotspot-ip") {
                            val creds = credentials(res)
                            if (creds == null) {
                                result.set(HotspotResult(null, "Local hotspot started without an SSID"))
                            } else {
                                val ip = waitForIp()
                                if (ip == null) {
                                    result.set(HotspotResult(null, "Local hotspot ${creds.first} has no IP address"))
                                } else {
                                    val ap = AccessPoint(creds.first, creds.second, macFor(ip), ip, port)
                                    log("Local hotspot ${ap.ssid}${ap.ip}")
                                    result.set(HotspotResult(ap, "Local hotspot"))
                                }
                            }
                            latch.countDown()
                        }
                    }

                    override fun onFailed(reason: Int) {
                        result.set(HotspotResult(null, "Local hotspot failed (reason $reason)"))
                        latch.countDown()
                    }
            }, handler)
        } catch (e: SecurityException) {
            // Permission failures get their own message. Any other startup exception is reported
            // with its message.
            return HotspotResult(null, "Local hotspot needs Nearby Wi-Fi / location permission")
        } catch (e: Exception) {
            return HotspotResult(null, "Local hotspot failed: ${e.message}")
        }
        // On timeout, a callback that arrives later can still set result and reservation.
        if (!latch.await(12, TimeUnit.SECONDS)) return HotspotResult(null, "Local hotspot timed out")
        return result.get() ?: HotspotResult(null, "Local hotspot returned nothing")
    }

    @Suppress("DEPRECATION")
    private fun startWifiDirect(port: Int, log: (String) -> Unit): HotspotResult {
        // Below API 29 this returns a failure without touching Wi-Fi Direct.
        if (Build.VERSION.SDK_INT < 29) {
            return HotspotResult(null, "Wi-Fi Direct passphrase needs Android 10 or newer")
        }
        val manager = app.getSystemService(WifiP2pManager::class.java)
            ?: return HotspotResult(null, "Wi-Fi Direct is not available")
        // The channel uses the main looper, so the listeners below run on the main thread.
        val channel = manager.initialize(app, app.mainLooper, null)
            ?: return HotspotResult(null, "Wi-Fi Direct channel failed")
        // Recorded before the group is created, so close can remove a group even when a later step
        // fails.
        p2pChannel = channel

        val created = CountDownLatch(1)
        val createError = AtomicReference<String>()
        try {
            manager.createGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    created.countDown()
                }

                override fun onFailure(reason: Int) {
                    createError.set("Wi-Fi Direct group failed (reason $reason)")
                    created.countDown()
                }
            })
        } catch (e: SecurityException) {
            return HotspotResult(null, "Wi-Fi Direct needs Nearby Wi-Fi / location permission")
        }
        // The await result is ignored: if neither callback arrives within 8 seconds, createError
        // stays null and group info is still requested.
        created.await(8, TimeUnit.SECONDS)
        createError.get()?.let { return HotspotResult(null, it) }

        val infoDone = CountDownLatch(1)
        val creds = AtomicReference<AccessPoint>()
        manager.requestGroupInfo(channel) { group ->
            // The IP is waited for off the main looper that delivers this callback.
            thread(name = "p2p-ip") {
                // A null group gives a blank SSID, so no credentials are stored and the generic
                // failure is returned.
                val ssid = group?.networkName ?: ""
                val passphrase = group?.passphrase ?: ""
                val ip = waitForIp()
                if (ssid.isNotBlank() && ip != null) {
                    creds.set(AccessPoint(ssid, passphrase, macFor(ip), ip, port))
                    log("Wi-Fi Direct $ssid$ip")
                }
                infoDone.countDown()
            }
        }
        // waitForIp can take about 4 of these 8 seconds. If the wait runs out first, creds is
        // usually still empty.
        infoDone.await(8, TimeUnit.SECONDS)
        creds.get()?.let { return HotspotResult(it, "Wi-Fi Direct") }
        return HotspotResult(null, "Wi-Fi Direct group has no SSID or IP")
    }

    @Suppress("DEPRECATION")
    private fun credentials(res: WifiManager.LocalOnlyHotspotReservation): Pair<String, String>? {
        // On API 30 and later the SoftApConfiguration is tried first. On API 33 and later the raw
        // SSID bytes are decoded as UTF-8, falling back to ssid. A blank result falls through to
        // the older WifiConfiguration.
        if (Build.VERSION.SDK_INT >= 30) {
            val c = res.softApConfiguration
            val ssid = if (Build.VERSION.SDK_INT >= 33) {
                c.wifiSsid?.bytes?.let { String(it, Charsets.UTF_8) }
                    ?: c.ssid
            } else {
                c.ssid
            }
            val pass = c.passphrase ?: ""
            if (!ssid.isNullOrBlank()) return ssid to pass
        }
        val wc = res.wifiConfiguration ?: return null
        val ssid = wc.SSID ?: ""
        val pass = wc.preSharedKey ?: ""
        // A blank SSID gives null, which startLocalHotspot reports as a hotspot without an SSID.
        if (ssid.isBlank()) return null
        return ssid to pass
    }

    /** Polls for our IPv4 address for up to about four seconds. */
    private fun waitForIp(): String? {
        // 16 polls 250 ms apart, plus one final check, give about 4 seconds before null.
        repeat(16) {
            currentIpv4()?.let { return it }
            Thread.sleep(250)
        }
        return currentIpv4()
    }
}

// MAC reported when the matching interface is missing or has no hardware address.
private const val FALLBACK_MAC = "02:00:00:00:00:00"

/**
 * Non-loopback IPv4 address of this device, preferring well-known soft-AP addresses.
 */
fun currentIpv4(): String? {
    val addresses = mutableListOf<String>()
    // A null interface enumeration leaves the list empty, and the function then returns null.
    NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { iface ->
        iface.inetAddresses.asSequence().forEach { addr ->
            if (addr is Inet4Address && !addr.isLoopbackAddress) {
                addr.hostAddress?.let { addresses.add(it) }
            }
        }
    }
    return listOf("192.168.43.1", "192.168.49.1", "192.168.137.1", "192.168.50.1")
        .firstOrNull { it in addresses }
        ?: addresses.firstOrNull { it.startsWith("192.168.") }
        ?: addresses.firstOrNull()
}

/** Hardware address of the interface bearing [ip], as colon-separated upper-case hex. */
fun macFor(ip: String): String {
    // The first interface carrying ip is used, and each byte is printed as two upper-case hex
    // digits, so bytes 0x0a and 0x1b give "0A:1B".
    NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { iface ->
        if (iface.inetAddresses.asSequence().any { it.hostAddress == ip }) {
            val bytes = iface.hardwareAddress ?: return FALLBACK_MAC
            return bytes.joinToString(":") { "%02X".format(it) }
        }
    }
    // Reached when no interface carries ip or the enumeration is null.
    return FALLBACK_MAC
}
