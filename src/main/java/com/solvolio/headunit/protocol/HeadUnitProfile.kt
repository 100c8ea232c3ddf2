/*
 * Holds the head unit's advertised capabilities and encodes them into the service discovery
 * response. serviceDiscovery emits one descriptor per channel under repeated field 1, pairing a
 * channel id with a kind-specific body field, then appends the identity strings. The video body
 * lists every VideoMode, while the touch area and the fallback in modeFor use only the first mode.
 * modes must therefore be non-empty, or first() throws.
 */
package com.solvolio.headunit.protocol

data class HeadUnitProfile(
    val displayName: String,
    val bluetoothMac: String,
    val wifiSsid: String,
    val modes: List<VideoMode>,
    val drivingStatus: Int,
    val nightMode: Boolean,
) {
    /**
     * The touch size always follows modes[0], even when modeFor selects a different mode.
     */
    val touchWidth: Int get() = modes.first().width
    val touchHeight: Int get() = modes.first().height

    fun serviceDiscovery(): ByteArray = proto {
        message(1, descriptor(ChannelId.VIDEO, 3, videoChannel())) // media sink, video
        message(1, descriptor(ChannelId.MEDIA_AUDIO, 3, audioChannel(3, 48000, 2))) // media sink, media audio
        message(1, descriptor(ChannelId.GUIDANCE_AUDIO, 3, audioChannel(5, 16000, 1))) // TTS / navigation audio
        message(1, descriptor(ChannelId.SYSTEM_AUDIO, 3, audioChannel(1, 16000, 1))) // voice / assistant audio
        message(1, descriptor(ChannelId.MICROPHONE, 5, microphoneChannel())) // microphone input
        message(1, descriptor(ChannelId.INPUT, 4, inputChannel()))
        message(1, descriptor(ChannelId.SENSOR, 2, sensorChannel()))
        message(1, descriptor(ChannelId.BLUETOOTH, 6, bluetoothChannel()))
        // A blank SSID is replaced by "SolvoLio" so that field 1 is never blank.
        message(1, descriptor(ChannelId.WIFI, 14, proto { string(1, wifiSsid.ifBlank { "SolvoLio" }) })) // WifiProjection
        string(2, displayName)
        string(3, "Head Unit")
        string(4, "2026")
        string(5, "wireless-aa")
        int32(6, 0)
        string(7, "Wireless AA")
        string(8, "Built-in Receiver")
        string(9, "1")
        string(10, "1.0.0")
        bool(11, false)
        string(14, displayName) // device name
    }

    private fun videoChannel(): ByteArray = proto {
        int32(1, 3) // MEDIA_CODEC_VIDEO_H264_BP
        // Each mode adds one field-4 entry, in list order. The dpi is written twice, to fields 5
        // and 9.
        for (mode in modes) {
            message(4, proto {
                int32(1, mode.resolution)
                int32(2, 2)
                int32(3, 0)
                int32(4, 0)
                int32(5, mode.dpi)
                int32(6, 0)
                int32(8, 10000)
                int32(9, mode.dpi)
                int32(10, 3)
            })
        }
        int32(6, 0)
        int32(7, 0)
    }

    /**
     * For example, media audio passes (3, 48000, 2), so the body carries type 3 and a 48000 Hz
     * stereo config.
     */
    private fun audioChannel(audioType: Int, rate: Int, channels: Int): ByteArray = proto {
        int32(1, 1) // MEDIA_CODEC_AUDIO_PCM
        int32(2, audioType)
        message(3, audioConfig(rate, channels))
    }

    private fun microphoneChannel(): ByteArray = proto {
        int32(1, 1) // MEDIA_CODEC_AUDIO_PCM
        message(2, audioConfig(16000, 1))
    }

    private fun inputChannel(): ByteArray = proto {
        packedInt32(1, intArrayOf(3, 4, 84)) // supported keycodes
        message(2, proto {
            int32(1, touchWidth)
            int32(2, touchHeight)
        })
        int32(5, 0)
    }

    private fun sensorChannel(): ByteArray = proto {
        message(1, proto { int32(1, SensorId.NIGHT) }) // night data
        message(1, proto { int32(1, SensorId.DRIVING) }) // driving status
    }

    private fun bluetoothChannel(): ByteArray = proto {
        string(1, bluetoothMac)
        packedInt32(2, intArrayOf(4)) // pairing method
    }

    /**
     * A negative or too-large index falls back to the first mode. With two modes, index 5 returns
     * modes[0].
     */
    fun modeFor(index: Int): VideoMode = if (index in modes.indices) modes[index] else modes.first()
}
