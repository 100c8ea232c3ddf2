/*
 * Blocks until the whole buffer is filled, throwing EOFException if the stream ends first; an
 * empty buffer returns at once.
 */
@file:JvmName("TcpTransportKt")

package com.solvolio.headunit.transport

import java.io.EOFException
import java.io.InputStream

fun InputStream.readFully(buffer: ByteArray) {
    var read = 0
    while (read < buffer.size) {
        val n = this.read(buffer, read, buffer.size - read)
        if (n < 0) throw EOFException("Socket closed")
        read += n
    }
}
