package com.solvolio.headunit.protocol

import java.io.ByteArrayOutputStream

/**
 * Reassembles AAP frames into complete [AapMessage]s, one partial buffer per
 * channel. FIRST starts a buffer, MIDDLE appends, LAST appends and yields the
 * whole message; SINGLE yields immediately. The encrypted flag from any chunk,
 * and the control flag from the first or last chunk, stick to the assembled message.
 */
class AapAssembler {
    /**
     * Keyed by channel, so frames from different channels may interleave without mixing their
     * bodies.
     */
    private val partial = HashMap<Int, ByteArrayOutputStream>()
    private val sawEncrypted = HashMap<Int, Boolean>()
    private val sawControl = HashMap<Int, Boolean>()

    /** Feed one frame; returns a complete message on a SINGLE or LAST frame, otherwise null. */
    fun push(channel: Int, flags: Int, chunk: ByteArray): AapMessage? {
        val frameType = flags and 0x03
        val encrypted = (flags and AapFlags.ENCRYPTED) != 0
        val control = (flags and AapFlags.CONTROL) != 0
        return when (frameType) {
            AapFlags.SINGLE -> AapMessage(channel, flags, chunk)
            AapFlags.FIRST -> {
                // A new FIRST replaces any unfinished buffer on the same channel, discarding the
                // chunks already collected.
                partial[channel] = ByteArrayOutputStream().apply { write(chunk) }
                sawEncrypted[channel] = encrypted
                sawControl[channel] = control
                null
            }
            AapFlags.MIDDLE -> {
                // With no pending FIRST on this channel, the chunk is dropped.
                partial[channel]?.write(chunk)
                if (encrypted) sawEncrypted[channel] = true
                null
            }
            AapFlags.LAST -> {
                // A LAST with no pending FIRST yields a message holding only its own chunk.
                val buffer = partial.remove(channel) ?: ByteArrayOutputStream()
                buffer.write(chunk)
                // Reported as SINGLE so callers always see one whole message; an encrypted FIRST
                // followed by a plain LAST gives 0x0B.
                val assembledFlags = AapFlags.SINGLE or
                    (if (sawControl.remove(channel) == true || control) AapFlags.CONTROL else 0) or
                    (if (sawEncrypted.remove(channel) == true || encrypted) AapFlags.ENCRYPTED else 0)
                AapMessage(channel, assembledFlags, buffer.toByteArray())
            }
            else -> null
        }
    }
}
