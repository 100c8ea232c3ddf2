package com.solvolio.headunit.protocol

/** A fully reassembled AAP message. */
data class AapMessage(
    val channel: Int,
    val flags: Int,
    val payload: ByteArray,
) {
    /**
     * Infix and binds tighter than !=, so this tests the masked bit rather than comparing against
     * zero first.
     */
    val encrypted: Boolean get() = flags and AapFlags.ENCRYPTED != 0
    val control: Boolean get() = flags and AapFlags.CONTROL != 0

    /** First two payload bytes, big-endian — the message id. -1 if too short. */
    val messageId: Int
        get() = if (payload.size >= 2) {
            ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
        } else -1

    /** Payload after the 2-byte message id. */
    val body: ByteArray get() = if (payload.size > 2) payload.copyOfRange(2, payload.size) else ByteArray(0)
}
