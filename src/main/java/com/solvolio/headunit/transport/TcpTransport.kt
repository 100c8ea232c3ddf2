/*
 * Adapts a connected Socket to ByteTransport. readFully loops because one read may return fewer
 * bytes than asked, and it turns end of stream into EOFException. Every write is flushed at once,
 * and close ignores any error from the socket.
 */
package com.solvolio.headunit.transport

import com.solvolio.headunit.protocol.ByteTransport
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

class TcpTransport(private val socket: Socket) : ByteTransport {

    /**
     * Falls back to an empty address when the socket reports no remote address.
     */
    override val label: String = "Wi-Fi ${socket.inetAddress?.hostAddress ?: ""}"

    private val input: InputStream = socket.getInputStream()
    private val output: OutputStream = socket.getOutputStream()

    override fun readFully(buffer: ByteArray) {
        var read = 0
        while (read < buffer.size) {
            val n = input.read(buffer, read, buffer.size - read)
            if (n < 0) throw EOFException("Phone closed the Wi-Fi connection")
            read += n
        }
    }

    override fun writeFully(buffer: ByteArray) {
        output.write(buffer)
        output.flush()
    }

    override fun close() {
        try {
            socket.close()
        } catch (_: Exception) {
        }
    }
}
