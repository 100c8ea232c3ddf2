/*
 * Decodes a flat protobuf-style buffer into ProtoField entries in input order. Varint and
 * length-delimited fields are kept, and fixed-width fields are skipped. Truncated or unknown data
 * stops parsing, and the fields read so far are still returned.
 */
package com.solvolio.headunit.protocol

class ProtoReader(
    private val data: ByteArray,
) {
    fun fields(): List<ProtoField> {
        val result = mutableListOf<ProtoField>()
        var offset = 0
        while (offset < data.size) {
            // The key varint holds the field number in its upper bits and the wire type in its low
            // three bits; for example, 0x1A gives field 3 and wire 2.
            val key = readVarint(data, offset) ?: break
            offset = key.second
            val field = (key.first ushr 3).toInt()
            val wire = (key.first and 0x7).toInt()
            when (wire) {
                // varint
                0 -> {
                    val value = readVarint(data, offset) ?: break
                    offset = value.second
                    result += ProtoField(field, wire, varint = value.first)
                }
                // fixed64, skipped
                1 -> {
                    if (offset + 8 > data.size) break
                    offset += 8
                }
                // length-delimited
                2 -> {
                    val length = readVarint(data, offset) ?: break
                    offset = length.second
                    val size = length.first.toInt()
                    // Rejects a length that went negative in toInt or that runs past the buffer
                    // end; comparing against data.size - offset keeps offset + size from
                    // overflowing.
                    if (size < 0 || size > data.size - offset) break
                    result += ProtoField(field, wire, bytes = data.copyOfRange(offset, offset + size))
                    offset += size
                }
                // fixed32, skipped
                5 -> {
                    if (offset + 4 > data.size) break
                    offset += 4
                }
                else -> break
            }
        }
        return result
    }

    companion object {
        /**
         * Returns the decoded value with the offset just past it, or null if the buffer ends first
         * or ten bytes pass with their high bits set. For example, the bytes 0xAC 0x02 give 44 +
         * (2 shl 7) = 300.
         */
        fun readVarint(data: ByteArray, start: Int): Pair<Long, Int>? {
            var value = 0L
            var shift = 0
            var offset = start
            while (offset < data.size && shift < 64) {
                val byte = data[offset++].toInt()
                value = value or ((byte and 0x7f).toLong() shl shift)
                if ((byte and 0x80) == 0) return value to offset
                shift += 7
            }
            return null
        }
    }
}
