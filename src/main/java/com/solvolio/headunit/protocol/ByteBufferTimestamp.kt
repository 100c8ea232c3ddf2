package com.solvolio.headunit.protocol

internal object ByteBufferTimestamp {
    /** Microsecond timestamp as an 8-byte big-endian byte array. */
    fun now(): ByteArray {
        // nanoTime is monotonic with an arbitrary origin, so this is not wall-clock time.
        var micros = System.nanoTime() / 1000L
        val out = ByteArray(8)
        // Fills from index 7 downward, so the lowest byte lands last (big-endian).
        for (i in 7 downTo 0) {
            out[i] = (micros and 0xFF).toByte()
            micros = micros ushr 8
        }
        return out
    }
}
