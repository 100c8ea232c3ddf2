/*
 * Mirrors settings stored in TrustStore into the dashboard's switches and fields, and writes each
 * change back. The master switch also starts or stops HeadUnitService. While the activity is
 * started and enabled, it starts the service in the foreground and binds to it, keeping the bound
 * instance in service until onStop unbinds. USB attach intents and the USB button start the
 * service with the CONNECT_USB action, then call connectUsb on a later main-thread turn. onResume
 * rebuilds the status line, device rows and permission rows, so grants made in system screens show
 * on return.
 */
package com.solvolio.headunit

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.solvolio.headunit.databinding.ActivityMainBinding
import com.solvolio.headunit.service.Diagnostics
import com.solvolio.headunit.service.HeadUnitService
import com.solvolio.headunit.service.TrustStore
import com.solvolio.headunit.update.UpdateClient

/**
 * The dashboard: service switches, manual hotspot settings, known devices with their
 * "always open" choice, and the state of every permission the service needs.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; every listener and render method reads it, so none may run before
     * onCreate.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var trust: TrustStore
    private var service: HeadUnitService? = null
    /** Whether onStart bound the service; the binding stands until unbound, whether connected or not. */
    private var bound = false

    /**
     * Kept as a field so the same lambda instance goes to Diagnostics.listen in onStart and
     * Diagnostics.unlisten in onStop.
     */
    private val logListener: (String) -> Unit = { text -> binding.diagnosticsText.text = text }

    /**
     * Registered at construction, as the Activity Result API requires before the activity is
     * started. The callback ignores the result map and redraws the rows from fresh permission
     * checks.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            renderPermissions()
        }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes the binder is HeadUnitService.LocalBinder, and throws otherwise.
            service = (binder as HeadUnitService.LocalBinder).service()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Clears only the reference; the binding and the bound flag stay until onStop.
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        trust = TrustStore(this)

        // The saved values are restored before the listeners below are attached, so restoring them
        // neither writes back nor starts or stops the service.
        binding.masterSwitch.isChecked = trust.enabled
        binding.usbFallbackSwitch.isChecked = trust.usbFallback
        binding.drivingSwitch.isChecked = trust.drivingRestricted
        binding.ssidInput.setText(trust.manualSsid)
        binding.passwordInput.setText(trust.manualPassword)

        binding.masterSwitch.setOnCheckedChangeListener { _, on ->
            trust.enabled = on
            if (on) {
                // Turning the switch on only starts the service; binding happens in the next
                // onStart.
                ContextCompat.startForegroundService(this, Intent(this, HeadUnitService::class.java))
            } else {
                // If the activity is still bound, Android keeps the service alive until onStop
                // unbinds it.
                stopService(Intent(this, HeadUnitService::class.java))
            }
            renderStatus()
        }

        binding.usbFallbackSwitch.setOnCheckedChangeListener { _, on -> trust.usbFallback = on }
        binding.drivingSwitch.setOnCheckedChangeListener { _, on -> trust.drivingRestricted = on }

        binding.saveHotspot.setOnClickListener {
            // The SSID is trimmed but the password is not, so spaces in a password are kept. An
            // empty field is stored as "".
            trust.manualSsid = binding.ssidInput.text?.toString()?.trim().orEmpty()
            trust.manualPassword = binding.passwordInput.text?.toString().orEmpty()
            binding.statusText.text = getString(R.string.hotspot_saved)
        }

        binding.usbButton.setOnClickListener { startUsb() }
        binding.pairButton.setOnClickListener { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
        binding.checkUpdateButton.setOnClickListener {
            // A manual check; any message the client reports comes back through the callback and
            // is shown as a long toast.
            UpdateClient.promptIfNewer(this, true) { message ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }

        binding.diagnosticsToggle.setOnClickListener {
            val showing = binding.diagnosticsText.visibility == View.VISIBLE
            binding.diagnosticsText.visibility = if (showing) View.GONE else View.VISIBLE
        }

        // Handles a launch caused by a USB attach. onNewIntent does the same for later intents.
        handleUsbIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        Diagnostics.listen(logListener)
        if (trust.enabled) {
            ContextCompat.startForegroundService(this, Intent(this, HeadUnitService::class.java))
            // Records whether bindService succeeded, so onStop unbinds only a binding that exists.
            bound = bindService(Intent(this, HeadUnitService::class.java), connection, Context.BIND_AUTO_CREATE)
        }
        // Background update check with the client's default settings.
        UpdateClient.promptIfNewer(this)
    }

    override fun onResume() {
        super.onResume()
        renderStatus()
        renderDevices()
        renderPermissions()
    }

    override fun onStop() {
        Diagnostics.unlisten(logListener)
        // service may still be null, before the connection or after a disconnect, while the
        // binding stands, so the binding itself is what is unbound.
        if (bound) {
            unbindService(connection)
            bound = false
            service = null
        }
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleUsbIntent(intent)
    }

    private fun handleUsbIntent(intent: Intent) {
        // Any other action is ignored, and an attach does nothing unless both the master and USB
        // fallback settings are on.
        if (intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        if (trust.enabled && trust.usbFallback) {
            // From API 33 the typed getParcelableExtra is used; older releases use the deprecated
            // form. Either may yield null.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }
            ContextCompat.startForegroundService(
                this,
                Intent(this, HeadUnitService::class.java).setAction("com.solvolio.headunit.CONNECT_USB"),
            )
            // Runs after this method returns. It uses the bound service or else
            // HeadUnitService.instance; if neither is set yet, the safe call drops the request.
            binding.root.post { (service ?: HeadUnitService.instance)?.connectUsb(device) }
        }
    }

    private fun startUsb() {
        // Checking the switch fires its listener, which stores enabled and starts the service
        // before the explicit start below.
        if (!trust.enabled) binding.masterSwitch.isChecked = true
        ContextCompat.startForegroundService(
            this,
            Intent(this, HeadUnitService::class.java).setAction("com.solvolio.headunit.CONNECT_USB"),
        )
        // connectUsb gets null here, unlike the attach path, which passes the device from the
        // intent. The call waits 300 ms and is skipped if no service reference exists by then.
        binding.root.postDelayed({ (service ?: HeadUnitService.instance)?.connectUsb(null) }, 300)
    }

    private fun renderStatus() {
        binding.statusText.text = if (trust.enabled) getString(R.string.status_listening) else getString(R.string.status_off)
    }

    private fun renderDevices() {
        // Rows are rebuilt from scratch on every resume.
        binding.deviceList.removeAllViews()
        val listed = mutableSetOf<String>()

        // Bonded phones first.
        if (has(Manifest.permission.BLUETOOTH_CONNECT) || Build.VERSION.SDK_INT < 31) {
            // A null adapter gives an empty loop through orEmpty, so no bonded rows appear.
            val adapter = bluetoothAdapter(this)
            for (device in adapter?.bondedDevices.orEmpty()) {
                // Bonded devices with no address are skipped.
                val mac = device.address ?: continue
                val id = trust.bluetoothId(mac)
                listed.add(id)
                // Every render refreshes the remembered name, falling back to the id when the
                // device has no name.
                trust.remember(id, device.name ?: id)
                addDeviceRow(id, device.name ?: id)
            }
        }
        // Then remembered devices that aren't among the bonded ones.
        for (id in trust.knownIds().filterNot { it in listed }) {
            // Example: bonded A and B with known ids A and C gives rows A, B, C, with no duplicate
            // A.
            addDeviceRow(id, trust.nameOf(id))
        }
        // Counts both bonded and remembered rows, so the note appears only when both sources added
        // nothing.
        if (binding.deviceList.childCount == 0) {
            binding.deviceList.addView(note(getString(R.string.no_devices)))
        }
    }

    private fun addDeviceRow(id: String, name: String) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 12, 0, 12) }
        val label = TextView(this).apply {
            text = name
            textSize = 20f
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val always = MaterialSwitch(this).apply {
            text = getString(R.string.always_open)
            // Set before the listener is attached, so building the row writes nothing back.
            isChecked = trust.isAlways(id)
            textSize = 18f
            // Each toggle is written to the store at once.
            setOnCheckedChangeListener { _, on -> trust.setAlways(id, on) }
        }
        row.addView(label)
        row.addView(always)
        binding.deviceList.addView(row)
    }

    private fun renderPermissions() {
        binding.permissionList.removeAllViews()
        for (gate in permissionGates()) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 8, 0, 8) }
            val label = TextView(this).apply {
                // granted() is evaluated separately for the label and for the button state.
                text = "${gate.title}${if (gate.granted()) ": granted" else ": needed"}"
                textSize = 18f
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val button = MaterialButton(this).apply {
                text = getString(R.string.grant)
                // The button stays enabled while the permission is missing, and is disabled once
                // granted.
                isEnabled = !gate.granted()
                setOnClickListener { gate.request() }
            }
            row.addView(label)
            row.addView(button)
            binding.permissionList.addView(row)
        }
    }

    private fun permissionGates(): List<Gate> {
        val gates = mutableListOf<Gate>()
        // Example: on API 33+ the list has six permissions (three Bluetooth, nearby Wi-Fi,
        // notifications, audio). On 31–32 it has five, with fine location replacing the last two.
        // Below 31 it has two.
        val runtime = buildList {
            if (Build.VERSION.SDK_INT >= 31) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
            }
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
                add(Manifest.permission.POST_NOTIFICATIONS)
            } else add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.RECORD_AUDIO)
        }
        // One gate covers the whole list: it counts as granted only when every entry is granted,
        // and its request asks for all of them at once.
        gates.add(Gate(getString(R.string.permission_runtime), { runtime.all { has(it) } }) {
            permissionLauncher.launch(runtime.toTypedArray())
        })
        gates.add(
            Gate(getString(R.string.permission_overlay), { Settings.canDrawOverlays(this) }) {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            },
        )
        val power = getSystemService(PowerManager::class.java)
        gates.add(
            Gate(getString(R.string.permission_battery), { power.isIgnoringBatteryOptimizations(packageName) }) {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
                )
            },
        )
        return gates
    }

    /**
     * Also used by renderDevices to decide whether bonded devices may be read on API 31+.
     */
    private fun has(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun note(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
    }

    /**
     * Pairs a title with a live check and an action. The check runs at each render, not once.
     */
    private data class Gate(val title: String, val granted: () -> Boolean, val request: () -> Unit)
}
