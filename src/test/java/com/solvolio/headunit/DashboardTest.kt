/*
 * Checks the dashboard on its own, built straight by Robolectric without Host. It confirms that
 * its switches and saved hotspot reach TrustStore as set, that the master switch starts
 * HeadUnitService, and that the pair button and diagnostics toggle do what the UI shows. Each test
 * points the update manifest property at a fixed loopback address before building MainActivity. It
 * then drives the views through the binding and reads the results back from a fresh TrustStore and
 * the activity shadow's recorded intents.
 */
package com.solvolio.headunit

import com.solvolio.headunit.databinding.ActivityMainBinding
import android.os.Looper
import android.view.View
import com.solvolio.headunit.service.Diagnostics
import com.solvolio.headunit.service.HeadUnitService
import com.solvolio.headunit.service.TrustStore
import com.solvolio.headunit.update.UpdateClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @Test
    fun switchesAndSavedHotspotPersistAsTheDashboardWritesThem() {
        System.setProperty(UpdateClient.MANIFEST_PROPERTY, "http://127.0.0.1:9/none")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The binding wraps the content view's first child, so it reaches the same views the
        // activity inflated.
        val binding = ActivityMainBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))

        binding.masterSwitch.isChecked = true
        binding.usbFallbackSwitch.isChecked = false
        binding.drivingSwitch.isChecked = true
        // The spaces around the SSID are trimmed on save while the password's are kept, as the
        // assertions below show.
        binding.ssidInput.setText("  Car Hotspot ")
        binding.passwordInput.setText(" secret pass ")
        binding.saveHotspot.performClick()

        val trust = TrustStore(activity)
        assertTrue(trust.enabled)
        assertEquals(false, trust.usbFallback)
        assertTrue(trust.drivingRestricted)
        assertEquals("Car Hotspot", trust.manualSsid)
        assertEquals(" secret pass ", trust.manualPassword)
        assertEquals(activity.getString(R.string.hotspot_saved), binding.statusText.text.toString())
        // The start is only recorded by the activity's shadow; nothing in this test creates or
        // runs HeadUnitService.
        assertEquals(HeadUnitService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
        assertEquals(activity.getString(R.string.no_devices), (binding.deviceList.getChildAt(0) as android.widget.TextView).text)
        assertEquals(3, binding.permissionList.childCount)
    }

    @Test
    fun pairOpensBluetoothSettings_andTheDiagnosticsToggleShowsTheLast250Lines() {
        System.setProperty(UpdateClient.MANIFEST_PROPERTY, "http://127.0.0.1:9/none")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = ActivityMainBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        binding.pairButton.performClick()
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        repeat(260) { Diagnostics.log("line $it") }
        shadowOf(Looper.getMainLooper()).idle()
        binding.diagnosticsToggle.performClick()
        assertEquals(View.VISIBLE, binding.diagnosticsText.visibility)
        val lines = binding.diagnosticsText.text.lines()
        assertEquals(250, lines.size)
        // Lines are matched by their ends, as each may carry text before the logged message.
        assertTrue(lines.first().endsWith("line 10") && lines.last().endsWith("line 259"))
    }
}
