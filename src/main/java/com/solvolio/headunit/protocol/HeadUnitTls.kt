package com.solvolio.headunit.protocol

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * The session's TLS 1.2, with the head unit as the client, run over memory buffers: the handshake
 * bytes travel in control message 3 and every encrypted message is wrapped or unwrapped whole.
 */
class HeadUnitTls(private val engine: SSLEngine = clientEngine()) {

    /** Handshake bytes from the phone that do not yet make a whole record. */
    private var pending = ByteArray(0)

    @Volatile
    var handshakeDone = false
        private set

    val cipherSuite: String get() = engine.session.cipherSuite

    /**
     * Takes the phone's handshake bytes (null starts the handshake) and returns what to send back,
     * empty when there is nothing.
     */
    @Synchronized
    fun nextHandshakeFlight(incoming: ByteArray?): ByteArray {
        if (incoming == null) engine.beginHandshake() else pending += incoming
        val input = ByteBuffer.wrap(pending)
        val out = ByteArrayOutputStream()
        while (!handshakeDone) {
            when (engine.handshakeStatus) {
                HandshakeStatus.NEED_WRAP -> out.write(wrap(ByteBuffer.allocate(0)))
                HandshakeStatus.NEED_TASK -> while (true) (engine.delegatedTask ?: break).run()
                HandshakeStatus.NEED_UNWRAP, HandshakeStatus.NEED_UNWRAP_AGAIN -> {
                    val result = engine.unwrap(input, ByteBuffer.allocate(engine.session.applicationBufferSize))
                    if (result.status == SSLEngineResult.Status.BUFFER_UNDERFLOW) break
                    if (result.status == SSLEngineResult.Status.CLOSED) throw SSLException("TLS closed by the phone")
                    if (result.handshakeStatus == HandshakeStatus.FINISHED) handshakeDone = true
                }
                else -> handshakeDone = true
            }
        }
        pending = ByteArray(input.remaining()).also { input.get(it) }
        return out.toByteArray()
    }

    @Synchronized
    fun encrypt(plain: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(plain)
        val out = ByteArrayOutputStream()
        do out.write(wrap(input)) while (input.hasRemaining())
        return out.toByteArray()
    }

    @Synchronized
    fun decrypt(cipher: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(cipher)
        val out = ByteArrayOutputStream()
        var buffer = ByteBuffer.allocate(engine.session.applicationBufferSize)
        while (input.hasRemaining()) {
            buffer.clear()
            val result = engine.unwrap(input, buffer)
            when (result.status) {
                SSLEngineResult.Status.OK -> out.write(buffer.array(), 0, buffer.position())
                SSLEngineResult.Status.BUFFER_OVERFLOW -> buffer = ByteBuffer.allocate(buffer.capacity() * 2)
                else -> throw SSLException("Cannot decrypt: ${result.status}")
            }
        }
        return out.toByteArray()
    }

    private fun wrap(input: ByteBuffer): ByteArray {
        val buffer = ByteBuffer.allocate(engine.session.packetBufferSize)
        val result = engine.wrap(input, buffer)
        if (result.status != SSLEngineResult.Status.OK) throw SSLException("Cannot encrypt: ${result.status}")
        if (result.handshakeStatus == HandshakeStatus.FINISHED) handshakeDone = true
        return buffer.array().copyOf(buffer.position())
    }

    companion object {
        /**
         * A TLS 1.2 client that accepts the phone's certificate: the head unit has no authority of
         * its own to check it against.
         */
        fun clientEngine(): SSLEngine = SSLContext.getInstance("TLSv1.2").apply {
            val acceptAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            init(null, arrayOf<TrustManager>(acceptAll), null)
        }.createSSLEngine().apply {
            useClientMode = true
            enabledProtocols = arrayOf("TLSv1.2")
        }
    }
}
