/*
 * Robolectric as the app's host: this plays the part of Android for the start and the tests. It
 * opens the activities the app asks for, creates, binds and stops HeadUnitService as the app
 * starts and stops it, hands the projection screen a display surface, and stands in a decoder,
 * speakers, a microphone (a made-up tone) and a Bluetooth radio through Robolectric's shadows, the
 * local-only hotspot through LocalHotspotRadio and Wi-Fi Direct through WifiDirectRadio.
 */
package com.solvolio.headunit.start

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioTrack
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.solvolio.headunit.MainActivity
import com.solvolio.headunit.ProjectionActivity
import com.solvolio.headunit.R
import com.solvolio.headunit.bluetoothAdapter
import com.solvolio.headunit.service.Diagnostics
import com.solvolio.headunit.service.HeadUnitService
import java.io.OutputStream
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import stubs.PhoneStandIn
import stubs.UsbPhone

class Host {
    val app = RuntimeEnvironment.getApplication()!!
    private val controllers = CopyOnWriteArrayList<ActivityController<out Activity>>()
    private var service: ServiceController<HeadUnitService> = newService()
    private var serviceCreated = false

    /** What the app opened that is not its own, such as a settings screen. */
    val systemScreens = CopyOnWriteArrayList<Intent>()
    /** Buffers that went through the video decoder, and sound bytes played by each track. */
    val decodedFrames = AtomicInteger()
    val played = ConcurrentHashMap<AudioTrack, AtomicLong>()
    private val display = Surface(SurfaceTexture(0))

    /** Prints each new line of the diagnostics log to the terminal. */
    private var lastLine: String? = Diagnostics.snapshot().lines().last()
    private val printer: (String) -> Unit = { text ->
        val lines = text.lines()
        lines.drop(lines.lastIndexOf(lastLine) + 1).filter { it.isNotBlank() }.forEach { println("[head unit] $it") }
        lastLine = lines.lastOrNull()
    }

    init {
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output ->
            decodedFrames.incrementAndGet()
            output.put(input)
        })
        ShadowAudioTrack.addAudioDataListener { track, data, _ ->
            played.getOrPut(track) { AtomicLong() }.addAndGet(data.size.toLong())
        }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            private var phase = 0.0
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // A 440 Hz tone at 16 kHz, paced as a real microphone would deliver it.
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    val sample = (sin(phase) * 8000).toInt()
                    phase += 2 * Math.PI * 440 / 16_000
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        shadowOf(bluetoothAdapter(app)).setEnabled(true)
        Diagnostics.listen(printer)
    }

    /** A fresh service, its binder handed to whoever binds, created when the app starts it. */
    private fun newService(): ServiceController<HeadUnitService> =
        Robolectric.buildService(HeadUnitService::class.java).also {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, HeadUnitService::class.java), it.get().onBind(null),
            )
        }

    /** Opens an activity on top; the one below pauses until it is on top again. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T {
        live().lastOrNull()?.takeIf { it !in paused }?.let { paused += it.pause().stop() }
        return Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get().also { opened(it) }
    }

    private val paused = mutableSetOf<ActivityController<out Activity>>()

    private fun live() = controllers.filter { !it.get().isDestroyed }

    /** The live activities, newest last. */
    fun activities(): List<Activity> = live().map { it.get() }

    inline fun <reified T : Activity> top(): T? = activities().filterIsInstance<T>().lastOrNull()

    fun headUnit(): HeadUnitService? = HeadUnitService.instance

    private var lastTurn = System.currentTimeMillis()

    /**
     * One turn of the system: the main looper runs, what the app started or stopped is carried out,
     * then the looper's clock follows the time really passed since the last turn and what fell due runs.
     */
    fun turn() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedService ?: break
            if (!serviceCreated) service.create()
            serviceCreated = true
            service.withIntent(started).startCommand(0, 1)
        }
        if (shadow.nextStoppedService != null && serviceCreated) {
            service.destroy()
            service = newService()
            serviceCreated = false
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            val component = intent.component?.className
            when {
                component == null -> systemScreens += intent.also { println("[system] opened ${it.action} ${it.data ?: ""}") }
                component == MainActivity::class.java.name && top<MainActivity>() != null ->
                    controllers.last { it.get() is MainActivity }.newIntent(intent)
                else -> launch(Class.forName(component).asSubclass(Activity::class.java), intent)
            }
        }
        for (controller in live()) {
            if (controller.get().isFinishing) (if (controller in paused) controller else controller.pause().stop()).destroy()
        }
        live().lastOrNull()?.takeIf { paused.remove(it) }?.restart()?.resume()
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTurn))
        lastTurn = now
    }

    /** Turns the system until [done] holds or [timeoutMs] passes. */
    fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            turn()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** The app's end: the service stops and the log is no longer printed. */
    fun shutDown() {
        if (serviceCreated) service.destroy()
        serviceCreated = false
        Diagnostics.unlisten(printer)
    }

    /** The projection screen's SurfaceView gets a display surface, as the window would give it. */
    private fun opened(activity: Activity) {
        if (activity !is ProjectionActivity) return
        val view = activity.findViewById<SurfaceView>(R.id.surface)
        val fake = shadowOf(view).fakeSurfaceHolder
        val holder = object : SurfaceHolder by fake {
            override fun getSurface(): Surface = display
        }
        fake.callbacks.forEach { it.surfaceCreated(holder) }
    }

    // ------------------------------------------------------------------ devices

    /** A Wi-Fi Direct group as the radio would report it, for when no hotspot is saved (see WifiDirectRadio). */
    fun offerWifiDirectGroup(ssid: String, passphrase: String) {
        Shadow.extract<WifiDirectRadio>(app.getSystemService(WifiP2pManager::class.java)).offered = WifiP2pGroup().apply {
            ReflectionHelpers.callInstanceMethod<Unit>(this, "setNetworkName", ReflectionHelpers.ClassParameter.from(String::class.java, ssid))
            ReflectionHelpers.callInstanceMethod<Unit>(this, "setPassphrase", ReflectionHelpers.ClassParameter.from(String::class.java, passphrase))
        }
    }

    /**
     * A phone connects over Bluetooth RFCOMM; the stand-in plays it on its own thread, what it sends
     * going through [radio] on its way.
     */
    fun connectBluetoothPhone(address: String, phone: PhoneStandIn, radio: (OutputStream) -> OutputStream = { it }) {
        val server = ReflectionHelpers.getField<BluetoothServerSocket>(headUnit(), "bluetoothServer")
        val device: BluetoothDevice = bluetoothAdapter(app)!!.getRemoteDevice(address)
        val socket = shadowOf(server).deviceConnected(device)
        Thread({
            try {
                phone.runWireless(shadowOf(socket).outputStreamSink, radio(shadowOf(socket).inputStreamFeeder))
            } catch (e: Exception) {
                println("[phone] Bluetooth ended: $e")
            }
        }, "bt-phone").apply { isDaemon = true }.start()
    }

    /**
     * A phone on the cable, played by [phone]: plugged in (announced if [announce]); once told to
     * switch, it comes back as an accessory and plays its session over bulk transfers.
     */
    fun plugUsbPhone(phone: PhoneStandIn, serial: String, announce: Boolean = true): UsbPhone =
        UsbPhone(phone) {
            plugUsb(UsbPhone.device("/dev/bus/usb/001/003", 0x18D1, 0x2D01, serial, accessory = true))
            UsbPhone.attached!!.project()
        }.also {
            UsbPhone.attached = it
            plugUsb(UsbPhone.device("/dev/bus/usb/001/002", 0x04E8, 0x6860, serial, accessory = false), announce = announce)
        }

    /** A USB device is plugged in: listed by the USB manager and, if [announce], announced to the dashboard. */
    fun plugUsb(device: UsbDevice, permitted: Boolean = true, announce: Boolean = true) {
        val manager = app.getSystemService(UsbManager::class.java)
        manager.deviceList.values.toList().forEach { shadowOf(manager).removeUsbDevice(it) }
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted)
        if (announce) app.startActivity(
            Intent(app, MainActivity::class.java)
                .setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
