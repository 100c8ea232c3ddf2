package com.solvolio.headunit.protocol

import java.io.EOFException

/**
 * Reads AAP frames from a raw stream and yields reassembled [AapMessage]s.
 * FIRST frames are not decoded beyond their size field; total length is
 * implied by the chunks.
 */
class AapReader(
    private val readFully: (ByteArray) -> Unit,
    private val assembler: AapAssembler = AapAssembler(),
) {
    /**
     * Blocks until a SINGLE or LAST frame completes a message. FIRST and MIDDLE frames loop back
     * for the next header.
     */
    fun next(): AapMessage {
        while (true) {
            val header = ByteArray(2).also(readFully)
            val channel = header[0].toInt() and 0xFF
            val flags = header[1].toInt() and 0xFF
            val frameType = flags and 0x03

            // FIRST carries a 4-byte total length after the size field. It is read to keep the
            // stream aligned, then ignored.
            val sizeBytes = when (frameType) {
                AapFlags.FIRST -> 6 // 2 size + 4 total length
                else -> 2
            }
            val meta = ByteArray(sizeBytes).also(readFully)
            val chunkSize = ((meta[0].toInt() and 0xFF) shl 8) or
                (meta[1].toInt() and 0xFF)

            if (chunkSize !in 0..0x100000) {
                throw EOFException("Implausible frame length $chunkSize")
            }
            // A zero-length chunk skips readFully entirely.
            val chunk = ByteArray(chunkSize).also { if (chunkSize > 0) readFully(it) }

            assembler.push(channel, flags, chunk)?.let { return it }
        }
    }
}
