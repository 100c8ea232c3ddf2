@file:JvmName("ProjectionHubKt")

package com.solvolio.headunit

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.app.PendingIntent
import android.os.Build

// Helpers for APIs that differ between Android versions.

/**
 * A parcelable [BluetoothDevice] extra. `getParcelableExtra` gained a typed overload on API 33,
 * so only that branch uses it; older levels use the deprecated form.
 */
@Suppress("DEPRECATION")
fun parcelDevice(intent: Intent, key: String): BluetoothDevice? =
    if (Build.VERSION.SDK_INT >= 33) {
        // Typed overload, only available from API 33.
        intent.getParcelableExtra(key, BluetoothDevice::class.java)
    } else {
        // Deprecated untyped form; an extra of another type yields null.
        intent.getParcelableExtra<BluetoothDevice>(key)
    }

/** The system Bluetooth adapter, or null if there is none. */
fun bluetoothAdapter(context: Context): BluetoothAdapter? =
    context.getSystemService(BluetoothManager::class.java)?.adapter

/** `PendingIntent` flags: update-current, plus the mutability flag from API 31. */
fun pendingFlags(mutable: Boolean = false): Int =
    if (Build.VERSION.SDK_INT >= 31) {
        // From API 31 a PendingIntent must state its mutability, or creating it throws
        // IllegalArgumentException.
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }

/** Register a receiver; from API 33 it is registered with RECEIVER_NOT_EXPORTED. */
fun registerNotExported(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= 33) {
        // From API 33 a context-registered receiver needs an export flag; this one does not
        // receive other apps' broadcasts.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        // No export flag exists before API 33.
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, filter)
    }
}
