/*
 * Channel numbers used to address frames; OPEN_ORDER lists all nine ids once, with video and the
 * audio channels ahead of input, sensor, Bluetooth and WiFi.
 */
package com.solvolio.headunit.protocol

/** Protocol channel ids. */
object ChannelId {
    const val INPUT = 1
    const val SENSOR = 2
    const val VIDEO = 3
    const val MEDIA_AUDIO = 4
    const val GUIDANCE_AUDIO = 5
    const val SYSTEM_AUDIO = 6
    const val MICROPHONE = 7
    const val BLUETOOTH = 8
    const val WIFI = 14

    /** Order in which channels are opened. */
    val OPEN_ORDER = intArrayOf(
        VIDEO, MEDIA_AUDIO, GUIDANCE_AUDIO, SYSTEM_AUDIO, MICROPHONE,
        INPUT, SENSOR, BLUETOOTH, WIFI,
    )
}
