/*
 * Builds the byte payloads the head unit sends over the projection link, and parses the phone's
 * version response. Most builders wrap the unshown proto builder, often nesting one encoded body
 * inside another as a message field. versionRequest, parseVersionResponse and wppFrame instead lay
 * out fixed big-endian binary by hand. The functions keep no state of their own, and the wifi
 * builders take their network details from an AccessPoint.
 */
package com.solvolio.headunit.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun descriptor(channel: Int, bodyField: Int, body: ByteArray): ByteArray = proto {
    int32(1, channel)
    message(bodyField, body)
}

fun audioConfig(rate: Int, channels: Int): ByteArray = proto {
    int32(1, rate); int32(2, 16); int32(3, channels)
}

// 6 bytes: msg_id=1, major, minor (all big-endian on the wire).
fun versionRequest(major: Int = 1, minor: Int = 1): ByteArray =
    ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
        .putShort(ControlId.VERSION_REQUEST.toShort()).putShort(major.toShort()).putShort(minor.toShort()).array()

/**
 * Reads four unsigned 16-bit big-endian values in turn: id, major, minor and status. It returns
 * null when there are fewer than 8 bytes or the id is not VERSION_RESPONSE, and it ignores any
 * bytes past the eighth.
 */
fun parseVersionResponse(payload: ByteArray): VersionOffer? {
    if (payload.size < 8) return null
    val b = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
    // The mask turns each signed short into an unsigned value, so a wire value of 0xFFFF compares
    // as 65535, not -1.
    if (b.short.toInt() and 0xFFFF != ControlId.VERSION_RESPONSE) return null
    val major = b.short.toInt() and 0xFFFF
    val minor = b.short.toInt() and 0xFFFF
    val status = b.short.toInt() and 0xFFFF
    return VersionOffer(major, minor, status)
}

fun channelOpenRequest(channel: Int): ByteArray = proto {
    int32(1, 0); int32(2, channel)
}

fun authComplete(): ByteArray = proto { int32(1, 0) }

fun setupResponse(maxUnacked: Int): ByteArray = proto {
    int32(1, 0); int32(2, maxUnacked); packedInt32(3, intArrayOf(0))
}

fun mediaAck(session: Int, value: Int): ByteArray = proto { int32(1, session); int32(2, value) }

fun videoFocusProjected(): ByteArray = proto { int32(1, 1); bool(2, false) }

/**
 * A request of 2 gives state 2 and a request of 4 gives state 3. Any other value gives state 1.
 * The flag is false only for 4, so request 4 yields (3, false) and request 1 yields (1, true).
 */
fun audioFocusGranted(requested: Int): ByteArray = proto {
    val state = when (requested) {
        2 -> 2
        4 -> 3
        else -> 1
    }
    int32(1, state)
    bool(2, requested != 4)
}

fun sensorStartResponse(): ByteArray = proto { int32(1, 0) }

/**
 * NIGHT sends only field 10 and DRIVING sends only field 13. Any other type value sends both
 * readings in one event.
 */
fun sensorEvent(type: Int, night: Boolean, driving: Int): ByteArray = proto {
    when (type) {
        SensorId.NIGHT -> message(10, proto { bool(1, night) })
        SensorId.DRIVING -> message(13, proto { int32(1, driving) })
        else -> {
            message(10, proto { bool(1, night) })
            message(13, proto { int32(1, driving) })
        }
    }
}

/**
 * DOWN, UP and MOVE map to actions 0, 1 and 2. A single pointer at index 0 is sent, with its x and
 * y nested in field 1 of field 3.
 */
fun touchEvent(phase: TouchPhase, x: Int, y: Int, timestampUs: Long): ByteArray {
    val action = when (phase) {
        TouchPhase.DOWN -> 0
        TouchPhase.UP -> 1
        TouchPhase.MOVE -> 2
    }
    return proto {
        int64(1, timestampUs)
        int32(2, 0)
        message(3, proto {
            message(1, proto { int32(1, x); int32(2, y); int32(3, 0) })
            int32(2, 0)      // pointer index
            int32(3, action)
        })
    }
}

// MicrophoneChannel.ChannelOpenResponse { status }
fun microphoneOpenResponse(): ByteArray = proto { int32(1, 0) }

// WiFi control projection frame: 2-byte length + 2-byte message id + body.
fun wppFrame(id: Int, payload: ByteArray): ByteArray {
    // The header holds the payload length and then the id, each as two big-endian bytes. For
    // example, a 300-byte payload with id 1 gives the header 01 2C 00 01.
    val out = ByteArray(4 + payload.size)
    out[0] = (payload.size ushr 8).toByte()
    out[1] = payload.size.toByte()
    out[2] = (id ushr 8).toByte()
    out[3] = id.toByte()
    if (payload.isNotEmpty()) payload.copyInto(out, 4)
    return out
}

fun wifiVersionRequest(ap: AccessPoint): ByteArray = proto {
    int32(1, 1)
    int32(2, 6)
    message(4, proto {
        string(1, "Wireless AA")
        string(2, "Head Unit")
        string(3, "2026")
        string(4, "wireless-aa")
        string(5, "Wireless AA")
        string(6, "Built-in")
        string(7, "1")
        string(8, "1.0.0")
    })
    message(5, proto { string(1, ap.ip); int32(2, ap.port) })
}

// head unit -> phone: parameters for the phone to join our AP
fun wifiSetupInfo(ap: AccessPoint): ByteArray = proto {
    int32(1, 1)
    int32(2, 6)
    bytes(3, "wireless-aa".toByteArray())
    message(4, proto { string(1, ap.ip); int32(2, ap.port) })
    message(5, proto {
        string(2, ap.ssid)
        string(3, ap.bssid)
        string(4, ap.password)
        // The last value is 1 when the password is empty and 8 otherwise.
        int32(5, if (ap.password.isEmpty()) 1 else 8)
    })
}

fun wifiInfoResponse(ap: AccessPoint): ByteArray = proto {
    string(1, ap.ssid)
    string(2, ap.password)
    string(3, ap.bssid)
    // This uses the same empty-password rule as wifiSetupInfo, but the ssid, password and bssid
    // fields are numbered differently.
    int32(4, if (ap.password.isNotEmpty()) 8 else 1)
    int32(5, 0)
}

// head unit -> phone: the AA server to connect to
fun wifiStartRequest(ap: AccessPoint): ByteArray = proto {
    string(1, ap.ip); int32(2, ap.port)
}

/**
 * Field 1 is echoed back from the request when it is present. If it is missing, the current time
 * in milliseconds is sent instead.
 */
fun wifiPingResponse(requestPayload: ByteArray): ByteArray {
    val echoed = ProtoReader(requestPayload).fields().varint(1) ?: System.currentTimeMillis()
    return proto { int64(1, echoed) }
}
