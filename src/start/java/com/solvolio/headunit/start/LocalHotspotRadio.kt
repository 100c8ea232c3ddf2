/*
 * The Wi-Fi radio's local-only hotspot, which Robolectric 4.18.1 does not stand in: this shadow of
 * WifiManager answers startLocalOnlyHotspot on the caller's handler with a reservation whose
 * configuration carries the SSID and passphrase of the start.localHotspot setting
 * ("SSID:passphrase"), or, when that setting is "refuse", with onFailed at once.
 */
package com.solvolio.headunit.start

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class LocalHotspotRadio : ShadowWifiManager() {
    @RealObject
    private lateinit var wifi: WifiManager

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        val setting = System.getProperty(SETTING)?.ifBlank { null } ?: "SolvoLio Local:local-passphrase"
        val answer = handler ?: Handler(Looper.getMainLooper())
        if (setting == "refuse") {
            answer.post { callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC) }
            return
        }
        val config = SoftApConfiguration.Builder()
            .setSsid(setting.substringBefore(':'))
            .setPassphrase(setting.substringAfter(':'), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        val reservation = wifi.LocalOnlyHotspotReservation(config)
        answer.post { callback.onStarted(reservation) }
    }

    companion object {
        const val SETTING = "start.localHotspot"
    }
}
