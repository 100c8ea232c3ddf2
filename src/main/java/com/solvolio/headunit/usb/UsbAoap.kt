/*
 * Returns the first interface that has both a bulk IN and a bulk OUT endpoint, wrapped as
 * UsbPipes, or null when no interface has both.
 */
package com.solvolio.headunit.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint

/** Find the bulk IN/OUT endpoints of the accessory-mode interface. */
fun findBulkEndpoints(device: UsbDevice): UsbPipes? {
    for (i in 0 until device.interfaceCount) {
        val usbInterface = device.getInterface(i)
        var inEp: UsbEndpoint? = null
        var outEp: UsbEndpoint? = null
        for (j in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(j)
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // Any bulk endpoint that is not IN counts as OUT, and a later endpoint of the same
                // direction replaces an earlier one.
                if (endpoint.direction == UsbConstants.USB_DIR_IN) inEp = endpoint else outEp = endpoint
            }
        }
        if (inEp != null && outEp != null) return UsbPipes(usbInterface, inEp, outEp)
    }
    return null
}
