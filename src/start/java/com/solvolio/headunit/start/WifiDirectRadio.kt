/*
 * The Wi-Fi radio's Wi-Fi Direct side: this shadow of WifiP2pManager keeps Robolectric's own and
 * reports the group the host offered (Host.offerWifiDirectGroup) on each channel from the moment
 * the app opens it, as a device does once the group is up.
 */
package com.solvolio.headunit.start

import android.content.Context
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class WifiDirectRadio : ShadowWifiP2pManager() {
    /** The group the radio reports; none until the host offers one. */
    @Volatile
    var offered: WifiP2pGroup? = null

    @Implementation
    override fun initialize(context: Context?, looper: Looper?, listener: WifiP2pManager.ChannelListener?): WifiP2pManager.Channel {
        val channel = super.initialize(context, looper, listener)
        offered?.let { setGroupInfo(channel, it) }
        return channel
    }
}
