package com.solvolio.headunit.protocol

/** A plaintext AAP message: 2-byte big-endian id followed by [body]. */
fun messageBytes(id: Int, body: ByteArray = ByteArray(0)): ByteArray {
    // Only the low 16 bits of id are kept; 0x8001 becomes bytes 0x80 0x01.
    val out = ByteArray(2 + body.size)
    out[0] = ((id ushr 8) and 0xFF).toByte()
    out[1] = (id and 0xFF).toByte()
    body.copyInto(out, 2)
    return out
}
