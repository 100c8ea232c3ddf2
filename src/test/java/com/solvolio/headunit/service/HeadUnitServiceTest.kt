package com.solvolio.headunit.service

import com.solvolio.headunit.MainActivity
import com.solvolio.headunit.ProjectionActivity
import com.solvolio.headunit.R
import com.solvolio.headunit.TrustPromptActivity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import java.io.FilterOutputStream
import com.solvolio.headunit.bluetoothAdapter
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.solvolio.headunit.start.Host
import com.solvolio.headunit.start.LocalHotspotRadio
import com.solvolio.headunit.start.WifiDirectRadio
import com.solvolio.headunit.update.UpdateClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PhoneOptions
import stubs.PhoneStandIn
import stubs.UsbPhone
import stubs.UsbPhoneConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPhoneConnection::class, LocalHotspotRadio::class, WifiDirectRadio::class])
class HeadUnitServiceTest {
    private lateinit var host: Host
    private lateinit var trust: TrustStore

    @Before
    fun switchOn() {
        // Points the update manifest at a loopback port expected to refuse connections, so the
        // dashboard's update check cannot reach any server during these tests.
        System.setProperty(UpdateClient.MANIFEST_PROPERTY, "http://127.0.0.1:9/none")
        host = Host()
        trust = TrustStore(host.app)
        // An enabled store with a saved hotspot "Car"/"secret"; the wireless test expects exactly
        // these in the phone's WPP setup info.
        trust.enabled = true
        trust.manualSsid = "Car"
        trust.manualPassword = "secret"
        host.launch(MainActivity::class.java)
        // The service starts asynchronously, so the test polls up to 5 s for it before any test
        // body runs.
        assertTrue(host.runUntil(5_000) { host.headUnit() != null })
    }

    @After
    fun switchOff() = host.shutDown()

    @Test
    fun aWirelessPhoneGetsTheHotspotAndPort_andItsSessionOpensTheProjection() {
        // Allowed up front, so no trust prompt interrupts the connection.
        trust.allowAlways("AA:BB:CC:DD:EE:01", "Pixel")
        val phone = PhoneStandIn(PhoneOptions())
        // The radio hands on each frame's header first and the rest 0.7 s later.
        host.connectBluetoothPhone("AA:BB:CC:DD:EE:01", phone) { feeder ->
            object : FilterOutputStream(feeder) {
                override fun write(b: ByteArray, off: Int, len: Int) {
                    // Assumes each write carries one whole frame of at least 4 bytes, the header;
                    // the split makes the head unit reassemble a frame that arrives in two reads.
                    out.write(b, off, 4)
                    out.flush()
                    Thread.sleep(700)
                    out.write(b, off + 4, len - 4)
                }
            }
        }
        // "shutdown response" is printed only when the head unit answers the phone's shutdown
        // request, so it marks the end of a full session.
        assertTrue(host.runUntil(20_000) { "shutdown response" in phone.lines })
        assertTrue("WPP: version response received" in Diagnostics.snapshot())
        assertTrue(phone.lines.any { it.startsWith("WPP setup info ssid=Car password=secret") && it.endsWith("port=5288") })
        assertTrue("WPP start request" in phone.lines.joinToString())
        assertTrue(phone.lines.containsAll(listOf("WPP ping response 42", "ack ch3 session 1 value 3")))
        assertTrue(host.decodedFrames.get() > 0)
        // After the session ends, the projection screen must close within 5 s.
        assertTrue(host.runUntil(5_000) { host.top<ProjectionActivity>() == null })
    }

    @Test
    fun aUsbPhoneIsSwitchedToAccessoryMode_thenItsSessionRunsOverBulkTransfers() {
        val phone = PhoneStandIn(PhoneOptions())
        trust.allowAlways("usb:R5CT", "Phone")
        // The returned cable records each USB control request the head unit makes.
        val cable = host.plugUsbPhone(phone, "R5CT")
        assertTrue(host.runUntil(20_000) { "shutdown response" in phone.lines })
        // Android Open Accessory requests: 51 reads the protocol version, each 52 sends one
        // identifying string by index (manufacturer, model, description, version, URI, serial),
        // and 53 switches the phone into accessory mode.
        assertEquals(listOf("51", "52 0 Android", "52 1 Android Auto", "52 2 Android Auto", "52 3 2.0.0", "52 4 https://developer.android.com/auto", "52 5 wireless-aa", "53"), cable.controls)
        assertTrue(phone.lines.contains("ack ch3 session 1 value 3"))
    }

    @Test
    fun withNoSavedHotspotThePhoneGetsTheLocalOnlyHotspot_orWiFiDirectWhenTheRadioRefuses() {
        // An empty SSID counts as no saved hotspot, so the service must get one from a radio.
        trust.manualSsid = ""
        host.offerWifiDirectGroup("DIRECT-ab", "direct-passphrase")
        // Each case pairs the LocalHotspotRadio setting with the SSID and password the phone
        // should receive: a granted local-only hotspot, or, when the radio refuses, the Wi-Fi
        // Direct group offered above.
        val cases = listOf("Local:local-passphrase" to "ssid=Local password=local-passphrase", "refuse" to "ssid=DIRECT-ab password=direct-passphrase")
        try {
            for ((index, case) in cases.withIndex()) {
                System.setProperty(LocalHotspotRadio.SETTING, case.first)
                // A fresh address per case (…:20, …:21), each allowed, so every pass is a new,
                // trusted phone.
                trust.allowAlways("AA:BB:CC:DD:EE:2$index", "Pixel")
                val phone = PhoneStandIn(PhoneOptions())
                host.connectBluetoothPhone("AA:BB:CC:DD:EE:2$index", phone)
                assertTrue(host.runUntil(20_000) { "shutdown response" in phone.lines })
                assertTrue(phone.lines.joinToString(), phone.lines.any { it.startsWith("WPP setup info ${case.second} ") })
                assertTrue(host.runUntil(5_000) { host.top<ProjectionActivity>() == null })
            }
        } finally {
            // Cleared even on failure so other tests see the radio's default behaviour.
            System.clearProperty(LocalHotspotRadio.SETTING)
        }
    }

    @Test
    fun connectUsbSwitchesOnAndSwitchesAListedPhoneToAccessoryMode() {
        val dashboard = host.top<MainActivity>()!!
        // Switching off must stop the service before USB is tried.
        dashboard.findViewById<MaterialSwitch>(R.id.masterSwitch).isChecked = false
        assertTrue(host.runUntil(5_000) { host.headUnit() == null })
        val phone = PhoneStandIn(PhoneOptions())
        trust.allowAlways("usb:R5CV", "Phone")
        // announce = false leaves the device unannounced, so only the USB button can find it.
        val cable = host.plugUsbPhone(phone, "R5CV", announce = false)
        dashboard.findViewById<View>(R.id.usbButton).performClick()
        // Pressing the USB button also turned the master switch back on.
        assertTrue(dashboard.findViewById<MaterialSwitch>(R.id.masterSwitch).isChecked)
        assertTrue(host.runUntil(20_000) { "shutdown response" in phone.lines })
        // With the string sends (52) dropped, only the protocol read and the accessory start
        // remain, in that order.
        assertEquals(listOf("51", "53"), cable.controls.filter { !it.startsWith("52") })
        assertTrue(phone.lines.contains("ack ch3 session 1 value 3"))
    }

    @Test
    fun anUnknownPhoneIsAskedAbout_alwaysListsIt_ignoreAndDismissalDropIt() {
        // Each choice uses its own address (…:10, …:11, …:12), so earlier answers cannot affect
        // the next prompt.
        for ((index, choice) in listOf("always", "ignore", "dismiss").withIndex()) {
            val address = "AA:BB:CC:DD:EE:1$index"
            val phone = PhoneStandIn(PhoneOptions())
            host.connectBluetoothPhone(address, phone)
            assertTrue(host.runUntil(5_000) { host.top<TrustPromptActivity>() != null })
            var prompt = host.top<TrustPromptActivity>()!!
            if (choice == "always") {
                // A rotation first: the prompt is made anew, and its phone still waits for the answer.
                prompt.recreate()
                host.turn()
                prompt = host.top<TrustPromptActivity>()!!
            }
            when (choice) {
                "always" -> prompt.findViewById<View>(R.id.alwaysButton).performClick()
                "ignore" -> prompt.findViewById<View>(R.id.ignoreButton).performClick()
                else -> prompt.finish()
            }
            if (choice == "always") {
                assertTrue(host.runUntil(20_000) { "shutdown response" in phone.lines })
                assertTrue(trust.isAlways(address))
            } else {
                assertTrue(host.runUntil(5_000) { host.top<TrustPromptActivity>() == null })
                // Gives the phone time to print anything it might receive; an empty list then
                // shows the head unit sent it nothing.
                Thread.sleep(300)
                assertEquals(emptyList<String>(), phone.lines)
                // Neither ignoring nor dismissing may leave the phone allowed.
                assertTrue(!trust.isAllowed(address))
            }
        }
        // The dashboard lists the phone kept with "always", its switch on.
        val dashboard = host.launch(MainActivity::class.java)
        val rows = dashboard.findViewById<LinearLayout>(R.id.deviceList)
        val row = rows.getChildAt(0) as LinearLayout
        // Only the "always" phone (…:10) was kept, so it is the first row: its address text, then
        // its switch.
        assertEquals("AA:BB:CC:DD:EE:10", (row.getChildAt(0) as TextView).text)
        assertTrue((row.getChildAt(1) as MaterialSwitch).isChecked)
    }

    @Test
    fun aUsbDeviceWithoutPermissionIsAskedFor_andConnectedOnceGranted() {
        // A device not yet in accessory mode, so the head unit must first switch it.
        val device = UsbPhone.device("/dev/bus/usb/001/004", 0x04E8, 0x6860, "R5CU", accessory = false)
        UsbPhone.attached = UsbPhone(PhoneStandIn()) {}
        host.plugUsb(device, permitted = false)
        assertTrue(host.runUntil(5_000) { "USB: asking for permission" in Diagnostics.snapshot() })
        // No control request may be sent before permission is granted.
        assertEquals(emptyList<String>(), UsbPhone.attached!!.controls)

        // The shadow manager is told permission is granted, then the broadcast the app waits for
        // is sent, as the system would.
        shadowOf(host.app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        host.app.sendBroadcast(Intent("com.solvolio.headunit.USB_PERMISSION").setPackage(host.app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Request 53, the accessory start, shows the head unit went on once permission came.
        assertTrue(host.runUntil(5_000) { "53" in UsbPhone.attached!!.controls })
    }

    @Test
    fun bluetoothOffIsReported_andTheSwitchStopsAndStartsTheService() {
        val dashboard = host.top<MainActivity>()!!
        val master = dashboard.findViewById<MaterialSwitch>(R.id.masterSwitch)
        master.isChecked = false
        assertTrue(host.runUntil(5_000) { host.headUnit() == null })
        // Bluetooth is disabled while the service is off, so the next start sees it off.
        shadowOf(bluetoothAdapter(host.app)).setEnabled(false)
        master.isChecked = true
        assertTrue(host.runUntil(5_000) { host.headUnit() != null })
        // The last Bluetooth line in the diagnostics must report it off or missing.
        assertTrue(Diagnostics.snapshot().lines().last { "Bluetooth" in it }.endsWith("Bluetooth is off or missing"))
        // Read by reflection: the service made no Bluetooth server while Bluetooth was off.
        assertEquals(null, ReflectionHelpers.getField<Any?>(host.headUnit(), "bluetoothServer"))
    }
}
