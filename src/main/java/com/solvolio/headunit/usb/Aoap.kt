package com.solvolio.headunit.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * Android Open Accessory (AOAP). After the AA phone is attached, a host probes it with a vendor control
 * request: if the phone reports AOAP version >= 1 it is asked to switch into accessory mode, streaming the
 * identification strings; it then re-enumerates as {@link isAccessory}.
 */
object Aoap {
    const val GOOGLE_VENDOR = 0x18D1
    val ACCESSORY_PRODUCTS = intArrayOf(0x2D00, 0x2D01, 0x2D04, 0x2D05)

    private const val VENDOR_IN = 0xC0 // device -> host | vendor | device recipient
    private const val VENDOR_OUT = 0x40

    fun isAccessory(device: UsbDevice): Boolean =
        device.vendorId == GOOGLE_VENDOR && ACCESSORY_PRODUCTS.any { it == device.productId }

    /**
     * Put the attached device into accessory mode. Returns true if the control transfers were accepted and
     * the device should now re-enumerate in accessory mode; false otherwise.
     */
    fun switchToAccessory(connection: UsbDeviceConnection): Boolean {
        // 1. Probe the protocol version.
        val version = ByteArray(2)
        val read = connection.controlTransfer(VENDOR_IN, 51, 0, 0, version, version.size, 1000)
        val protocol = (version[0].toInt() and 0xff) or ((version[1].toInt() and 0xff) shl 8)
        if (read < 2 || protocol < 1) return false

        // 2. Stream the identification strings.
        val strings = arrayOf(
            "Android",        // manufacturer
            "Android Auto",   // model
            "Android Auto",   // description
            "2.0.0",          // version
            "https://developer.android.com/auto", // uri
            "wireless-aa",    // serial
        )
        var index = 0
        for (value in strings) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            if (connection.controlTransfer(VENDOR_OUT, 52, 0, index, bytes, bytes.size, 1000) < 0) {
                return false
            }
            index++
        }

        // 3. Ask the device to switch; it re-enumerates as a Google accessory on success.
        return connection.controlTransfer(VENDOR_OUT, 53, 0, 0, null, 0, 1000) >= 0
    }
}
