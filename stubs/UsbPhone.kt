/*
 * Stand-in for a phone on USB (a device, not rebuilt). Under Robolectric, UsbPhoneConnection
 * replaces ShadowUsbDeviceConnection: it answers the accessory-mode control transfers (51 with
 * protocol version 2, 52 and 53 recorded) and carries bulk transfers to and from a PhoneStandIn,
 * which plays the session once the phone has come back as an accessory.
 */
package stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class UsbPhoneConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        UsbPhone.attached?.control(request, index, buffer, length) ?: -1

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        UsbPhone.attached?.bulk(endpoint, buffer, offset, length, timeout) ?: -1

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}

/** The phone on the cable: [onSwitched] runs when it is told to come back as an accessory. */
class UsbPhone(private val standIn: PhoneStandIn, private val onSwitched: () -> Unit) {
    /** The control transfers received, e.g. "51", "52 0 Android", "53". */
    val controls = CopyOnWriteArrayList<String>()
    private val toPhone = ByteQueue()
    private val fromPhone = ByteQueue()
    private var pendingIn = ByteArray(0)

    fun control(request: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        when (request) {
            51 -> {
                controls += "51"
                buffer!![0] = 2
                buffer[1] = 0
            }
            52 -> controls += "52 $index ${String(buffer!!, 0, length)}"
            53 -> {
                controls += "53"
                thread { onSwitched() }
            }
        }
        return length
    }

    fun bulk(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            toPhone.output.write(buffer, offset, length)
            return length
        }
        if (pendingIn.isEmpty()) pendingIn = fromPhone.queue.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, pendingIn.size)
        pendingIn.copyInto(buffer, offset, 0, n)
        pendingIn = pendingIn.copyOfRange(n, pendingIn.size)
        return n
    }

    /** The phone, now an accessory, plays its session over the bulk pipes. */
    fun project() = thread(isDaemon = true, name = "usb-phone") { standIn.runAap(toPhone.input, fromPhone.output) }

    companion object {
        @Volatile
        var attached: UsbPhone? = null

        /** A phone as the USB manager lists it; an accessory has one interface with bulk IN and OUT. */
        fun device(name: String, vendorId: Int, productId: Int, serial: String, accessory: Boolean): UsbDevice {
            val configuration = UsbConfiguration(1, "phone", 0, 0)
            val bulk = UsbInterface(0, 0, "accessory", 255, 255, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
            }
            configuration.setInterfaces(if (accessory) arrayOf(bulk) else arrayOf())
            return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Stand-in phone", "1.0", arrayOf(configuration), serial, false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = serial
                })
        }
    }
}

/** Bytes written on one side come out on the other, whichever threads write. */
class ByteQueue {
    val queue = LinkedBlockingQueue<ByteArray>()
    private var current = ByteArray(0)
    private var cursor = 0

    val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (len > 0) queue.put(b.copyOfRange(off, off + len))
        }
    }

    val input = object : InputStream() {
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (cursor >= current.size) {
                current = queue.take()
                cursor = 0
            }
            val n = minOf(len, current.size - cursor)
            current.copyInto(b, off, cursor, cursor + n)
            cursor += n
            return n
        }
    }
}
