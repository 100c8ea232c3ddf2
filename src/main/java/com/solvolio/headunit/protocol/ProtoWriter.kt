/*
 * Appends encoded fields to an in-memory stream, each as a tag followed by its payload, in call
 * order. toByteArray returns everything written so far. packedInt32 uses a second writer to
 * measure the payload before writing its length prefix.
 */
package com.solvolio.headunit.protocol

import java.io.ByteArrayOutputStream

class ProtoWriter {
    private val out = ByteArrayOutputStream()

    fun varint(value: Long) {
        var current = value
        // Emits seven bits per byte, low bits first, and sets the high bit on every byte except
        // the last; because ushr shifts in zeros, negative values end after ten bytes.
        while ((current and -0x80L) != 0L) {
            out.write(((current and 0x7f) or 0x80).toInt())
            current = current ushr 7
        }
        out.write((current and 0x7f).toInt())
    }

    private fun tag(field: Int, wire: Int) {
        varint(((field shl 3) or wire).toLong() and 0xffff_ffffL)
    }

    fun int32(field: Int, value: Int) {
        tag(field, 0)
        // The 32-bit mask makes a negative Int take five bytes; for example, -1 becomes 0xFF 0xFF
        // 0xFF 0xFF 0x0F.
        varint(value.toLong() and 0xffff_ffffL)
    }

    fun int64(field: Int, value: Long) {
        tag(field, 0)
        varint(value)
    }

    fun bool(field: Int, value: Boolean) = int32(field, if (value) 1 else 0)

    fun bytes(field: Int, value: ByteArray) {
        tag(field, 2)
        varint(value.size.toLong())
        out.write(value)
    }

    fun message(field: Int, value: ByteArray) = bytes(field, value)

    fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))

    fun packedInt32(field: Int, values: IntArray) {
        val packed = ProtoWriter()
        values.forEach { packed.varint(it.toLong() and 0xffff_ffffL) }
        bytes(field, packed.toByteArray())
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
