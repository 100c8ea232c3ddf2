/*
 * Checks the AAP framing layer. AapFramer splits a large payload into frames and AapReader joins
 * them back, AapAssembler keeps each channel's parts apart, and ProtoReader keeps the fields it
 * parsed before malformed bytes. Each test feeds bytes in directly, with no socket or service.
 */
package com.solvolio.headunit.protocol

import java.io.ByteArrayInputStream
import java.io.EOFException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FramingTest {

    private fun readerOf(bytes: ByteArray): AapReader {
        val input = ByteArrayInputStream(bytes)
        // Each read must fill the whole array, so a short read ends as EOFException.
        return AapReader({ if (input.read(it) != it.size) throw EOFException() })
    }

    @Test
    fun aLargeMessageGoesOutAsFirstMiddleLastAndComesBackWhole() {
        // A repeating byte pattern, so a chunk that is lost, doubled or out of order fails the
        // comparison.
        val payload = ByteArray(40_000) { (it % 251).toByte() }
        val wire = AapFramer().encode(3, control = false, encrypted = true, payload)
        // FIRST carries the total length, then 16384 + 16384 + 7232 bytes in three frames.
        assertEquals(40_000 + 8 + 4 + 4, wire.size)
        // Index 1 is the flags byte of the first frame.
        assertEquals(AapFlags.FIRST or AapFlags.ENCRYPTED, wire[1].toInt())
        // A second message follows on the wire; next() returns only the first, rebuilt from its
        // three frames.
        val message = readerOf(wire + AapFramer().encode(0, true, false, messageBytes(11))).next()
        assertEquals(3, message.channel)
        assertTrue(message.encrypted)
        assertArrayEquals(payload, message.payload)
    }

    @Test
    fun interleavedChannelsKeepTheirOwnPartsAndFlags() {
        val assembler = AapAssembler()
        assertNull(assembler.push(3, AapFlags.FIRST or AapFlags.ENCRYPTED, byteArrayOf(1)))
        // Channel 4's FIRST arrives between channel 3's parts and is kept separate from them.
        assertNull(assembler.push(4, AapFlags.FIRST, byteArrayOf(9)))
        assertNull(assembler.push(3, AapFlags.MIDDLE, byteArrayOf(2)))
        val video = assembler.push(3, AapFlags.LAST, byteArrayOf(3))!!
        assertArrayEquals(byteArrayOf(1, 2, 3), video.payload)
        assertEquals(0x0B, video.flags)
        assertArrayEquals(byteArrayOf(9, 8), assembler.push(4, AapFlags.LAST, byteArrayOf(8))!!.payload)
        // A LAST with nothing pending is only its own chunk; a MIDDLE with nothing pending is dropped.
        assertNull(assembler.push(5, AapFlags.MIDDLE, byteArrayOf(7)))
        assertArrayEquals(byteArrayOf(6), assembler.push(5, AapFlags.LAST, byteArrayOf(6))!!.payload)
    }

    @Test
    fun protoReaderKeepsTheFieldsBeforeMalformedInput() {
        val good = proto { int32(1, 300); string(2, "ok") }
        assertEquals(2, ProtoReader(good).fields().size)
        // A length running past the end, a cut-off varint and wire type 3 each stop the parse.
        for (bad in listOf(byteArrayOf(0x1A, 0x05, 1), byteArrayOf(0x18, 0x80.toByte()), byteArrayOf(0x1B))) {
            // Each malformed tail stops the parse, but the two fields before it come back
            // unchanged.
            val fields = ProtoReader(good + bad).fields()
            assertEquals(300L, fields.varint(1))
            assertEquals("ok", fields.text(2))
            assertEquals(2, fields.size)
        }
    }
}
