package com.solvolio.headunit.service

import com.solvolio.headunit.MainActivity
import com.solvolio.headunit.ProjectionActivity
import com.solvolio.headunit.R
import com.solvolio.headunit.start.Host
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
import stubs.UsbPhoneConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPhoneConnection::class])
class HeadUnitServiceTest {
    private lateinit var host: Host
    private lateinit var trust: TrustStore

    @Before
    fun switchOn() {
        System.setProperty("headunit.update.manifest", "http://127.0.0.1:9/none")
        host = Host()
        trust = TrustStore(host.app)
        trust.enabled = true
        trust.manualSsid = "Car"
        trust.manualPassword = "secret"
        host.launch(MainActivity::class.java)
        assertTrue(host.runUntil(5_000) { host.headUnit() != null })
    }

    @After
    fun switchOff() = host.stopService()

    @Test
    fun aWirelessPhoneGetsTheHotspotAndPort_andItsSessionOpensTheProjection() {
        trust.allowAlways("AA:BB:CC:DD:EE:01", "Pixel")
        val phone = PhoneStandIn(PhoneOptions())
        host.connectBluetoothPhone("AA:BB:CC:DD:EE:01", phone)
        assertTrue(host.runUntil(20_000) { "shutdown response" in phone.lines })
        assertTrue(phone.lines.any { it.startsWith("WPP setup info ssid=Car password=secret") && it.endsWith("port=5288") })
        assertTrue("WPP start request" in phone.lines.joinToString())
        assertTrue(phone.lines.containsAll(listOf("WPP ping response 42", "ack ch3 session 1 value 3")))
        assertTrue(host.decodedFrames.get() > 0)
        assertTrue(host.runUntil(5_000) { host.top<ProjectionActivity>() == null })
    }
}
