package com.solvolio.headunit.protocol

/**
 * A raw, unframed byte stream to the headunit. The protocol layer reads/writes
 * AAP frames over it.
 */
interface ByteTransport : AutoCloseable {
    /** Sends every byte in [buffer]. */
    fun writeFully(buffer: ByteArray)

    /** Fills [buffer] completely. */
    fun readFully(buffer: ByteArray)

    /** Human-readable description of the transport. */
    val label: String
}
