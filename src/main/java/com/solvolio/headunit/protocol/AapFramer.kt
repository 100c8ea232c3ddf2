/*
 * Splits an outgoing payload into AAP wire frames and returns them concatenated in one array.
 * encode sends a payload of at most maxChunk bytes as one SINGLE frame. A larger payload is cut
 * into maxChunk slices tagged FIRST, MIDDLE and LAST, and the private write emits each frame's
 * header and chunk into the shared output stream.
 */
package com.solvolio.headunit.protocol

import java.io.ByteArrayOutputStream

/**
 * Frames outgoing AAP messages into wire frames no larger than [maxChunk]
 * plaintext bytes. FIRST frames carry a 4-byte total length; follow-on chunks
 * carry none. [encode] always yields complete frames starting at a FIRST/SINGLE
 * boundary.
 */
class AapFramer(private val maxChunk: Int = 0x4000) {

    fun encode(channel: Int, control: Boolean, encrypted: Boolean, payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(payload.size + 64)
        if (payload.size <= maxChunk) {
            write(out, channel, AapFlags.SINGLE, control, encrypted, payload, null)
            return out.toByteArray()
        }
        // Ceiling division: a 0x9000-byte payload with the default 0x4000 maxChunk gives 3 chunks,
        // framed FIRST, MIDDLE, LAST.
        val chunkCount = (payload.size + maxChunk - 1) / maxChunk
        var offset = 0
        var index = 0
        while (offset < payload.size) {
            val end = minOf(offset + maxChunk, payload.size)
            val chunk = payload.copyOfRange(offset, end)
            val frameType = when (index) {
                0 -> AapFlags.FIRST
                chunkCount - 1 -> AapFlags.LAST
                else -> AapFlags.MIDDLE
            }
            write(
                out, channel, frameType, control, encrypted, chunk,
                if (frameType == AapFlags.FIRST) payload.size else null,
            )
            offset = end
            index++
        }
        return out.toByteArray()
    }

    private fun write(
        out: ByteArrayOutputStream,
        channel: Int,
        frameType: Int,
        control: Boolean,
        encrypted: Boolean,
        chunk: ByteArray,
        totalLength: Int?,
    ) {
        // The header is the channel byte, the flags byte, then the chunk length as 16-bit
        // big-endian.
        out.write(channel and 0xFF)
        out.write(AapFlags.pack(frameType, control, encrypted))
        out.write((chunk.size ushr 8) and 0xFF)
        out.write(chunk.size and 0xFF)
        // Only FIRST frames add the 32-bit big-endian total payload length.
        if (totalLength != null) {
            out.write((totalLength ushr 24) and 0xFF)
            out.write((totalLength ushr 16) and 0xFF)
            out.write((totalLength ushr 8) and 0xFF)
            out.write(totalLength and 0xFF)
        }
        out.write(chunk)
    }
}
