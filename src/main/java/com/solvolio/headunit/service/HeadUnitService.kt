package com.solvolio.headunit.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.IBinder
import com.solvolio.headunit.MainActivity
import com.solvolio.headunit.ProjectionActivity
import com.solvolio.headunit.ProjectionHub
import com.solvolio.headunit.R
import com.solvolio.headunit.TrustPromptActivity
import com.solvolio.headunit.bluetoothAdapter
import com.solvolio.headunit.media.ProjectionMedia
import com.solvolio.headunit.pendingFlags
import com.solvolio.headunit.protocol.AapSession
import com.solvolio.headunit.protocol.ByteTransport
import com.solvolio.headunit.protocol.HeadUnitProfile
import com.solvolio.headunit.protocol.HeadUnitTls
import com.solvolio.headunit.protocol.VideoMode
import com.solvolio.headunit.registerNotExported
import com.solvolio.headunit.transport.TcpTransport
import com.solvolio.headunit.usb.Aoap
import com.solvolio.headunit.usb.UsbBulkTransport
import com.solvolio.headunit.usb.findBulkEndpoints
import com.solvolio.headunit.wireless.HotspotController
import com.solvolio.headunit.wireless.WppSession
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Runs in the foreground while the dashboard's switch is on: listens for phones on Bluetooth and
 * TCP, hands them the hotspot, connects USB phones, asks about unknown phones, and runs one
 * projection session at a time.
 */
class HeadUnitService : Service() {

    inner class LocalBinder : Binder() {
        fun service(): HeadUnitService = this@HeadUnitService
    }

    private val binder = LocalBinder()
    private lateinit var trust: TrustStore
    private lateinit var hotspot: HotspotController
    @Volatile private var running = true
    private var tcpServer: ServerSocket? = null
    private var bluetoothServer: BluetoothServerSocket? = null
    @Volatile private var wpp: WppSession? = null
    @Volatile private var ssid = ""

    /** Connections waiting for the trust prompt, by device id: told whether they may go on. */
    private val waiting = ConcurrentHashMap<String, (Boolean) -> Unit>()

    override fun onCreate() {
        super.onCreate()
        trust = TrustStore(this)
        hotspot = HotspotController(this)
        instance = this
        startForeground(NOTIFICATION_ID, notification())
        listenTcp()
        listenBluetooth()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        running = false
        instance = null
        closeQuietly { tcpServer?.close() }
        closeQuietly { bluetoothServer?.close() }
        ProjectionHub.session?.close()
        wpp?.close()
        hotspot.close()
        waiting.clear()
        Diagnostics.log("Head unit service stopped")
        super.onDestroy()
    }

    /** Connects the given USB device, or the first one attached. */
    fun connectUsb(device: UsbDevice?) {
        val usb = getSystemService(UsbManager::class.java)
        val target = device ?: usb.deviceList.values.firstOrNull()
            ?: return Diagnostics.log("USB: no device attached")
        if (!usb.hasPermission(target)) {
            Diagnostics.log("USB: asking for permission to use ${target.deviceName}")
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    unregisterReceiver(this)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connectUsb(target)
                    else Diagnostics.log("USB: permission refused")
                }
            }
            registerNotExported(this, receiver, IntentFilter(ACTION_USB_PERMISSION))
            val grant = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
            usb.requestPermission(target, PendingIntent.getBroadcast(this, 0, grant, pendingFlags(mutable = true)))
            return
        }
        thread(name = "usb-connect") { openUsb(usb, target) }
    }

    /** The trust prompt's answer: "always", "once" or "ignore". */
    fun onTrustChoice(id: String, name: String, choice: String) {
        when (choice) {
            "always" -> trust.allowAlways(id, name)
            "once" -> trust.allowOnce(id, name)
        }
        Diagnostics.log("Trust: $name $choice")
        val next = waiting.remove(id) ?: return
        thread(name = "trusted") { next(choice != "ignore") }
    }

    private fun openUsb(usb: UsbManager, device: UsbDevice) {
        val connection = usb.openDevice(device) ?: return Diagnostics.log("USB: cannot open ${device.deviceName}")
        if (!Aoap.isAccessory(device)) {
            val switched = Aoap.switchToAccessory(connection)
            connection.close()
            Diagnostics.log(
                if (switched) "USB: ${device.deviceName} switching to accessory mode"
                else "USB: ${device.deviceName} does not speak accessory mode",
            )
            return
        }
        val pipes = findBulkEndpoints(device)
        if (pipes == null || !connection.claimInterface(pipes.usbInterface, true)) {
            connection.close()
            return Diagnostics.log("USB: accessory has no bulk interface")
        }
        val id = trust.usbId(device.serialNumber, device.vendorId, device.productId)
        whenTrusted(id, device.productName ?: id, { connection.close() }) {
            startSession(UsbBulkTransport(connection, pipes.input, pipes.output))
        }
    }

    private fun listenTcp() {
        val server = ServerSocket(TCP_PORT).also { tcpServer = it }
        thread(isDaemon = true, name = "tcp-listen") {
            while (running) {
                val socket = try {
                    server.accept()
                } catch (e: Exception) {
                    break
                }
                if (ProjectionHub.session != null) {
                    closeQuietly { socket.close() }
                    continue
                }
                startSession(TcpTransport(socket))
            }
        }
        Diagnostics.log("Listening on TCP port $TCP_PORT")
    }

    private fun listenBluetooth() {
        val adapter = bluetoothAdapter(this)
        if (adapter == null || !adapter.isEnabled) return Diagnostics.log("Bluetooth is off or missing")
        val server = try {
            adapter.listenUsingRfcommWithServiceRecord("Wireless projection", WIRELESS_UUID)
        } catch (e: SecurityException) {
            return Diagnostics.log("Bluetooth needs the nearby devices permission")
        }
        bluetoothServer = server
        thread(isDaemon = true, name = "bt-listen") {
            while (running) {
                val socket = try {
                    server.accept()
                } catch (e: Exception) {
                    break
                }
                thread(name = "wpp") { bootstrap(socket) }
            }
        }
        Diagnostics.log("Listening on Bluetooth")
    }

    /** A phone that reached us over Bluetooth: trust, hotspot, then the Wi-Fi bootstrap. */
    private fun bootstrap(socket: BluetoothSocket) {
        val id = trust.bluetoothId(socket.remoteDevice.address)
        whenTrusted(id, socket.remoteDevice.name ?: id, { closeQuietly { socket.close() } }) {
            val result = hotspot.ensure(trust.manualSsid, trust.manualPassword, TCP_PORT, Diagnostics::log)
            val accessPoint = result.accessPoint
            if (accessPoint == null) {
                Diagnostics.log(result.detail)
                closeQuietly { socket.close() }
                return@whenTrusted
            }
            ssid = accessPoint.ssid
            val session = WppSession(socket, accessPoint, Diagnostics::log) {
                Diagnostics.log("WPP: waiting for the phone on port $TCP_PORT")
            }
            wpp = session
            session.run()
        }
    }

    /** Goes on at once for an allowed phone; otherwise asks the user and waits for the answer. */
    private fun whenTrusted(id: String, name: String, drop: () -> Unit, go: () -> Unit) {
        if (trust.isAllowed(id)) return go()
        waiting[id] = { allowed -> if (allowed) go() else drop() }
        startActivity(
            Intent(this, TrustPromptActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TrustPromptActivity.EXTRA_ID, id)
                .putExtra(TrustPromptActivity.EXTRA_NAME, name),
        )
    }

    private fun startSession(transport: ByteTransport) {
        val media = ProjectionMedia(Diagnostics::log) { sessionEnded() }
        val session = AapSession(transport, HeadUnitTls(), profile(), media, Diagnostics::log)
        ProjectionHub.session = session
        ProjectionHub.media = media
        session.start()
        startActivity(Intent(this, ProjectionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun sessionEnded() {
        ProjectionHub.session = null
        ProjectionHub.media = null
        wpp?.close()
        wpp = null
        hotspot.close()
        if (running) Diagnostics.log("Session ended, still listening")
    }

    private fun profile(): HeadUnitProfile {
        val metrics = resources.displayMetrics
        val long = maxOf(metrics.widthPixels, metrics.heightPixels)
        val short = minOf(metrics.widthPixels, metrics.heightPixels)
        val all = listOf(VideoMode(800, 480, metrics.densityDpi, 1), VideoMode(1280, 720, metrics.densityDpi, 2), VideoMode(1920, 1080, metrics.densityDpi, 3))
        val mac = try {
            bluetoothAdapter(this)?.address
        } catch (e: SecurityException) {
            null
        }
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return HeadUnitProfile(
            displayName = getString(R.string.app_name),
            bluetoothMac = mac.orEmpty(),
            wifiSsid = ssid,
            // The largest mode that fits the screen first: its size is the touch area.
            modes = all.filter { it.width <= long && it.height <= short }.reversed().ifEmpty { all.take(1) },
            drivingStatus = if (trust.drivingRestricted) DRIVING_RESTRICTED else DRIVING_UNRESTRICTED,
            nightMode = night,
        )
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), pendingFlags())
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_title))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private inline fun closeQuietly(close: () -> Unit) {
        try {
            close()
        } catch (_: Exception) {
        }
    }

    companion object {
        /** The running service, or null. */
        @Volatile
        var instance: HeadUnitService? = null
            private set

        const val TCP_PORT = 5288
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "head_unit"
        private const val ACTION_USB_PERMISSION = "com.solvolio.headunit.USB_PERMISSION"
        /** The RFCOMM service phones look for to start wireless projection. */
        private val WIRELESS_UUID: UUID = UUID.fromString("4de17a00-52cb-11e6-bdf4-0800200c9a66")
        private const val DRIVING_UNRESTRICTED = 0
        private const val DRIVING_RESTRICTED = 31
    }
}
