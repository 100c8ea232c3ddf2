package com.solvolio.headunit.wireless

import android.bluetooth.BluetoothSocket
import com.solvolio.headunit.protocol.AccessPoint
import com.solvolio.headunit.protocol.WppId
import com.solvolio.headunit.protocol.wifiInfoResponse
import com.solvolio.headunit.protocol.wifiPingResponse
import com.solvolio.headunit.protocol.wifiSetupInfo
import com.solvolio.headunit.protocol.wifiStartRequest
import com.solvolio.headunit.protocol.wifiVersionRequest
import com.solvolio.headunit.protocol.wppFrame
import com.solvolio.headunit.transport.readFully
import java.io.IOException

/**
 * Android Auto wireless bootstrap over a Bluetooth RFCOMM socket: sends the access
 * point details to the phone, then answers its messages until closed.
 */
class WppSession(
    private val socket: BluetoothSocket,
    private val accessPoint: AccessPoint,
    private val log: (String) -> Unit,
    private val onProjectionReady: () -> Unit,
) {
    /**
     * Volatile because close() is expected from another thread while run() loops.
     */
    @Volatile var running = true

    fun run() {
        try {
            log("WPP: Bluetooth RFCOMM open for ${socket.remoteDevice.name ?: socket.remoteDevice.address}")

            // Version request first, then wait briefly for the phone's answer.
            send(WppId.VERSION_REQUEST, wifiVersionRequest(accessPoint))
            log("WPP: version request, waiting for the phone")

            readUntil(timeoutMs = 4000) { it == WppId.VERSION_RESPONSE }
                ?.let { log("WPP: version response received") }
                ?: log("WPP: no version response, sending credentials anyway")

            send(WppId.SETUP_INFO, wifiSetupInfo(accessPoint))
            send(WppId.INFO_RESPONSE, wifiInfoResponse(accessPoint))
            send(WppId.START_REQUEST, wifiStartRequest(accessPoint))
            log("WPP: told the phone to join ${accessPoint.ssid} and open ${accessPoint.ip}:${accessPoint.port}")

            // Runs on the run() thread after the credentials are sent, before the service loop.
            onProjectionReady()

            // Service loop: handle the phone's messages until closed.
            while (running) {
                // Null means no frame began within 5 s; looping re-checks running.
                val frame = readFrame(timeoutMs = 5000) ?: continue
                when (frame.first) {
                    // Wi-Fi info request — re-send the credentials.
                    WppId.INFO_REQUEST -> send(WppId.INFO_RESPONSE, wifiInfoResponse(accessPoint))
                    // Phone version response.
                    WppId.VERSION_RESPONSE -> log("WPP: phone version response ${frame.second.size} bytes")
                    // Phone Wi-Fi status.
                    WppId.CONNECT_STATUS -> log("WPP: phone Wi-Fi status")
                    // Start response.
                    WppId.START_RESPONSE -> log("WPP: start response")
                    // Ping request — answer with a ping response.
                    WppId.PING_REQUEST -> send(WppId.PING_RESPONSE, wifiPingResponse(frame.second))
                    else -> log("WPP: message ${frame.first}")
                }
            }
        } catch (e: Exception) {
            // Only failures while still running are logged; errors caused by close() are silent.
            if (running) log("WPP ended: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun close() {
        // Cleared before closing so the polling loops exit and the close-time exception is not
        // logged.
        running = false
        try {
            socket.close()
        } catch (_: Exception) {
        }
    }

    private fun send(messageId: Int, payload: ByteArray) {
        socket.outputStream.write(wppFrame(messageId, payload))
        socket.outputStream.flush()
    }

    private fun readUntil(timeoutMs: Int, match: (Int) -> Boolean): Pair<Int, ByteArray>? {
        // Long math is needed: 4000 ms is 4,000,000,000 ns, beyond Int range.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (System.nanoTime() < deadline && running) {
            val frame = readFrame(timeoutMs = 500) ?: continue
            // Pings are answered even during the version wait; other non-matching frames are
            // logged and dropped.
            if (frame.first == WppId.PING_REQUEST) {
                send(WppId.PING_RESPONSE, wifiPingResponse(frame.second))
                continue
            }
            if (match(frame.first)) return frame
            log("WPP: early message ${frame.first}")
        }
        return null
    }

    /** Read one frame, or null if nothing arrived within [timeoutMs]. */
    private fun readFrame(timeoutMs: Int): Pair<Int, ByteArray>? {
        if (!waitForBytes(4, timeoutMs)) return null
        val header = ByteArray(4)
        socket.inputStream.readFully(header)
        // Big-endian header of two 16-bit fields: bytes 00 10 00 08 give length 16, message
        // 0x0008.
        val length = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)
        val messageId = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
        if (length > 65536) throw IOException("WPP frame is $length bytes")
        // The header is already taken, so its payload is waited for until it comes or close().
        if (length > 0 && !waitForBytes(length, Int.MAX_VALUE)) return null
        return Pair(messageId, ByteArray(length).also {
            if (length > 0) socket.inputStream.readFully(it)
        })
    }

    /**
     * Polls available() until [count] bytes are buffered, since reads on the socket
     * block without a timeout.
     */
    private fun waitForBytes(count: Int, timeoutMs: Int): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (running) {
            val avail = try {
                socket.inputStream.available()
            } catch (e: Exception) {
                // A failing available() ends the session, unless close() caused it.
                if (running) throw e
                break
            }
            if (avail >= count) return true
            // Deadline is checked only after available(), so data already buffered is still
            // accepted.
            if (System.currentTimeMillis() > deadline) return false
            try {
                Thread.sleep(40)
            } catch (_: InterruptedException) {
                break
            }
        }
        return false
    }
}
