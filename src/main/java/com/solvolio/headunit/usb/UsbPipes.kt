/*
 * Pairs a USB interface with its bulk IN and OUT endpoints.
 */
package com.solvolio.headunit.usb

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

data class UsbPipes(val usbInterface: UsbInterface, val input: UsbEndpoint, val output: UsbEndpoint)
