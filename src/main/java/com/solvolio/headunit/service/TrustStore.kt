/*
 * Keeps per-device connection approval and a few feature settings in one private SharedPreferences
 * file. Approval comes in two kinds: a saved "always" set, and an in-memory "once" set that lasts
 * only as long as this object. Ids from bluetoothId or usbId key both sets and the saved display
 * names under the name prefix. Every write uses apply(), so it reaches disk in the background.
 */
package com.solvolio.headunit.service

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Who is allowed to connect without approval.
 */
class TrustStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Approved for this session only; kept in memory, not saved. */
    private val once = ConcurrentHashMap.newKeySet<String>()

    /** Is Wireless Android Auto switched on at all. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /** Offer plain USB as a fallback. Defaults on. */
    var usbFallback: Boolean
        get() = prefs.getBoolean(KEY_USB, true)
        set(value) = prefs.edit().putBoolean(KEY_USB, value).apply()

    /** Driving restrictions setting. Defaults off. */
    var drivingRestricted: Boolean
        get() = prefs.getBoolean(KEY_DRIVING, false)
        set(value) = prefs.edit().putBoolean(KEY_DRIVING, value).apply()

    /** Manually configured SSID. */
    var manualSsid: String
        get() = prefs.getString(KEY_SSID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_SSID, value).apply()

    /** Its password, stored in the same preferences. */
    var manualPassword: String
        get() = prefs.getString(KEY_PASSWORD, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PASSWORD, value).apply()

    /**
     * Upper-casing makes the same MAC map to one id whatever case it arrives in.
     */
    fun bluetoothId(mac: String): String = mac.uppercase(Locale.ROOT)

    /**
     * Without a usable serial the id falls back to vendor and product in hex. For example, vendor
     * 4660 and product 1 with a blank serial give "usb:1234:0001".
     */
    fun usbId(serial: String?, vendorId: Int, productId: Int): String =
        if (serial.isNullOrBlank()) "usb:%04x:%04x".format(vendorId, productId)
        else "usb:$serial"

    /**
     * A device passes if it is in either the saved set or this session's set.
     */
    fun isAllowed(id: String): Boolean = isAlways(id) || id in once

    fun isAlways(id: String): Boolean = id in alwaysSet()

    fun allowAlways(id: String, name: String) {
        // alwaysSet returns a fresh mutable copy, so adding to it and writing it back stores a new
        // set.
        val set = alwaysSet().also { it.add(id) }
        prefs.edit()
            .putStringSet(KEY_ALWAYS, set)
            .putString(nameKey(id), name)
            .apply()
        // The saved approval now covers the device, so the session entry is dropped.
        once.remove(id)
    }

    fun allowOnce(id: String, name: String) {
        once.add(id)
        prefs.edit().putString(nameKey(id), name).apply()
    }

    fun setAlways(id: String, enabled: Boolean) {
        val set = alwaysSet()
        if (enabled) set.add(id) else set.remove(id)
        prefs.edit().putStringSet(KEY_ALWAYS, set).apply()
        // Revoking also clears the session approval, so isAllowed turns false at once. Enabling
        // leaves the session set alone.
        if (!enabled) once.remove(id)
    }

    /**
     * With no saved name, the id itself is shown.
     */
    fun nameOf(id: String): String = prefs.getString(nameKey(id), id) ?: ""

    /** Remember what a device calls itself so it shows by name, not by number. */
    fun remember(id: String, name: String) {
        prefs.edit().putString(nameKey(id), name).apply()
    }

    fun knownIds(): List<String> {
        val ids = alwaysSet()
        // Devices that only have a saved name, such as those from allowOnce or remember, are
        // listed too. Duplicates collapse because ids is a set.
        prefs.all.keys.filter { it.startsWith(NAME_PREFIX) }.forEach {
            ids.add(it.removePrefix(NAME_PREFIX))
        }
        return ids.sorted()
    }

    private fun alwaysSet(): MutableSet<String> =
        prefs.getStringSet(KEY_ALWAYS, emptySet()).orEmpty().toMutableSet()

    private fun nameKey(id: String) = NAME_PREFIX + id

    companion object {
        private const val PREFS = "wireless_aa"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_ALWAYS = "always_ids"
        private const val NAME_PREFIX = "name_"
        private const val KEY_USB = "usb_fallback"
        private const val KEY_DRIVING = "driving_restricted"
        private const val KEY_SSID = "manual_ssid"
        private const val KEY_PASSWORD = "manual_password"
    }
}
