/*
 * The start: runs the app with Robolectric as its host (see Host). It opens the dashboard, prints
 * its rows and the diagnostics log to the terminal, and keeps the main looper turning until the
 * time bound passes or the stand-in phone's session is over. Settings (system properties):
 *   start.seconds   time bound (60)
 *   start.phone     wireless | usb: a stand-in phone connects while the app runs; tcp: the service
 *                   waits for one from another terminal; usb-button: the switch stays off, a phone
 *                   is on the cable unannounced and "Connect USB" is pressed (none by default)
 *   start.trust     always | once | ignore | dismiss: the answer given on the trust prompt (always)
 *   start.hotspot   the saved hotspot's SSID; empty leaves it to a local-only hotspot or Wi-Fi Direct
 *   start.localHotspot  SSID:passphrase the radio's local-only hotspot reports; refuse: the radio
 *                   refuses it and Wi-Fi Direct runs (see LocalHotspotRadio)
 *   start.updates   true: press "Check for updates"; without -Dheadunit.update.manifest the update
 *                   server stand-in is started in-process and offers a newer build
 */
package com.solvolio.headunit.start

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.solvolio.headunit.MainActivity
import com.solvolio.headunit.ProjectionActivity
import com.solvolio.headunit.R
import com.solvolio.headunit.TrustPromptActivity
import com.solvolio.headunit.UpdateActivity
import com.solvolio.headunit.service.TrustStore
import com.solvolio.headunit.update.UpdateClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PhoneOptions
import stubs.PhoneStandIn
import stubs.UpdateServer
import stubs.UsbPhoneConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPhoneConnection::class, LocalHotspotRadio::class, WifiDirectRadio::class])
class Start {

    private fun setting(name: String, default: String) = System.getProperty("start.$name")?.ifBlank { null } ?: default

    @Test
    fun run() {
        val deadline = System.currentTimeMillis() + setting("seconds", "60").toLong() * 1000
        val kind = setting("phone", "none")
        val host = Host()
        TrustStore(host.app).apply {
            manualSsid = System.getProperty("start.hotspot", "SolvoLio Car")
            manualPassword = "drive-safely"
        }
        val dashboard = host.launch(MainActivity::class.java)
        host.turn()
        println("[dashboard]\n" + describe(dashboard.requireViewById<View>(android.R.id.content)))
        if (setting("updates", "false") == "true") {
            // Without a manifest of its own the start serves one: a newer build from the stand-in server.
            if (System.getProperty(UpdateClient.MANIFEST_PROPERTY) == null) {
                System.setProperty(UpdateClient.MANIFEST_PROPERTY, UpdateServer().manifestUrl)
            }
            dashboard.findViewById<View>(R.id.checkUpdateButton).performClick()
        }

        val phone = PhoneStandIn(PhoneOptions(micMillis = 1_500, holdMillis = 3_000))
        if (kind != "none" && kind != "usb-button") {
            dashboard.findViewById<MaterialSwitch>(R.id.masterSwitch).isChecked = true
            host.runUntil(5_000) { host.headUnit() != null }
            host.offerWifiDirectGroup("DIRECT-SolvoLio", "direct-passphrase")
        }
        when (kind) {
            "wireless" -> host.connectBluetoothPhone("AA:BB:CC:DD:EE:42", phone)
            "usb", "usb-button" -> {
                host.plugUsbPhone(phone, "STANDIN1", announce = kind == "usb")
                if (kind == "usb-button") dashboard.findViewById<View>(R.id.usbButton).performClick()
            }
        }

        var tapped = false
        var update: UpdateActivity? = null
        while (System.currentTimeMillis() < deadline) {
            host.turn()
            host.top<TrustPromptActivity>()?.let { prompt ->
                val choice = setting("trust", "always")
                println("[user] answers \"$choice\" to: ${prompt.findViewById<TextView>(R.id.prompt).text}")
                when (choice) {
                    "always" -> prompt.findViewById<View>(R.id.alwaysButton).performClick()
                    "once" -> prompt.findViewById<View>(R.id.onceButton).performClick()
                    "ignore" -> prompt.findViewById<View>(R.id.ignoreButton).performClick()
                    else -> prompt.finish()
                }
                host.turn()
            }
            val screen = host.top<ProjectionActivity>()
            if (screen != null && !tapped && phone.lines.any { it.startsWith("ack ch3") }) {
                tapped = true
                tap(screen.requireViewById<View>(R.id.surface))
            }
            host.top<UpdateActivity>()?.takeIf { it !== update }?.let {
                update = it
                println("[update screen]\n" + describe(it.requireViewById<View>(android.R.id.content)))
            }
            val over = phone.lines.any { it == "shutdown response" || it.startsWith("head unit closed") }
            if (kind != "none" && over && screen == null) break
            Thread.sleep(20)
        }
        update?.let { println("[update screen]\n" + describe(it.requireViewById<View>(android.R.id.content))) }
        host.turn()
        println("[dashboard]\n" + describe(host.top<MainActivity>()!!.requireViewById<View>(android.R.id.content)))
        host.shutDown()
    }

    /** A finger on the middle of the projection, down then up. */
    private fun tap(view: View) {
        val x = view.width / 2f
        val y = view.height / 2f
        println("[user] taps the projection at ($x, $y) of ${view.width}x${view.height}")
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The visible rows of a screen, one line each, as a person would read them. */
    private fun describe(view: View, depth: Int = 0): String {
        if (view.visibility != View.VISIBLE) return ""
        val pad = "  ".repeat(depth)
        return when (view) {
            is CompoundButton -> "$pad[${if (view.isChecked) "on " else "off"}] ${view.text}\n"
            is EditText -> "$pad${view.hint}: \"${view.text}\"\n"
            is TextView -> if (view.text.isBlank()) "" else "$pad${view.text}${if (view.isClickable && !view.isEnabled) " (disabled)" else ""}\n"
            is ViewGroup -> (0 until view.childCount).joinToString("") { describe(view.getChildAt(it), depth + if (view.id == View.NO_ID) 0 else 1) }
            else -> ""
        }
    }
}
