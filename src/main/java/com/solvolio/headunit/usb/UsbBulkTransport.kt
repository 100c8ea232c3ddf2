/*
 * A background thread pulls bulk IN transfers into a queue, and readFully rebuilds exact-length
 * reads from those packets, keeping a partly used packet in current and cursor between calls.
 * writeFully pushes data out in bulk OUT transfers until every byte is accepted. close stops the
 * thread's loop and closes the connection, so the transport cannot be used again afterwards.
 */
package com.solvolio.headunit.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint

import com.solvolio.headunit.protocol.ByteTransport

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AOAP {@link ByteTransport} over a claimed bulk interface. Reads run on a dedicated thread into a queue;
 * a consumer stitches the received packets back together with {@link readFully}. Writes are sent in
 * chunks of at most 16384 bytes.
 */
class UsbBulkTransport(
    private val connection: UsbDeviceConnection,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint,
) : ByteTransport {
    override val label: String = "USB"

    /**
     * Holds only transfers that returned data, each copied to its exact length.
     */
    private val packets = LinkedBlockingQueue<ByteArray>()
    private val running = AtomicBoolean(true)

    private val reader = Thread(
        {
            // The buffer is at least 16384 bytes even when the endpoint's max packet size is
            // smaller.
            val size = input.maxPacketSize.coerceAtLeast(16384)
            val buffer = ByteArray(size)
            while (running.get()) {
                // The 1000 ms timeout lets the loop check running again after each idle second,
                // and results of zero or less are dropped.
                val n = connection.bulkTransfer(input, buffer, buffer.size, 1000)
                // The copy is needed because buffer is reused by the next transfer.
                if (n > 0) packets.offer(buffer.copyOf(n))
            }
        },
        "",
    ).apply { start() }

    /**
     * The packet being consumed and the offset of its next unread byte.
     */
    private var current: ByteArray? = null
    private var cursor = 0

    override fun readFully(buffer: ByteArray) {
        var filled = 0
        while (filled < buffer.size) {
            val chunk = current
            // An empty packet, like the one close offers, also meets this test, so the loop polls
            // again.
            if (chunk == null || cursor >= chunk.size) {
                // Each wait for a packet is limited to 8 seconds, and a timeout ends the read with
                // EOFException.
                val next = packets.poll(8, TimeUnit.SECONDS)
                    ?: throw EOFException("USB read timed out")
                current = next
                cursor = 0
                continue
            }
            // Example: a 10-byte read with packets of 6 and 8 bytes takes all 6, then 4 of the 8,
            // leaving cursor at 4 for the next call.
            val count = minOf(buffer.size - filled, chunk.size - cursor)
            chunk.copyInto(buffer, filled, cursor, cursor + count)
            cursor += count
            filled += count
        }
    }

    override fun writeFully(buffer: ByteArray) {
        val chunkSize = 16384
        var offset = 0
        while (offset < buffer.size) {
            val len = minOf(chunkSize, buffer.size - offset)
            // A short send only advances offset by sent, so the remainder goes out on the next
            // pass. For example, 40000 bytes go out as 16384, 16384 and 7232.
            val sent = connection.bulkTransfer(output, buffer, offset, len, 2000)
            if (sent <= 0) throw IOException("USB write failed")
            offset += sent
        }
    }

    override fun close() {
        running.set(false)
        packets.offer(ByteArray(0)) // unblock any waiting reader
        try {
            connection.close()
        } catch (_: Exception) {}
    }
}
