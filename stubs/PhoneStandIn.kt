/*
 * Stand-in for the phone (a device, not a rebuilt phone). It plays the phone's side of the
 * Bluetooth bootstrap (WPP) and of the projection session (AAP) exactly as this app's code expects
 * them, worked out from WppSession, AapSession, GalMessages and HeadUnitProfile, and prints what the
 * head unit sends back. It runs over any pair of streams, or as a main that dials a host and port.
 */
package stubs

import com.solvolio.headunit.protocol.AapFramer
import com.solvolio.headunit.protocol.AapMessage
import com.solvolio.headunit.protocol.AapReader
import com.solvolio.headunit.protocol.HeadUnitTls
import com.solvolio.headunit.protocol.ProtoReader
import com.solvolio.headunit.protocol.ProtoField
import com.solvolio.headunit.protocol.messageBytes
import com.solvolio.headunit.protocol.proto
import com.solvolio.headunit.protocol.text
import com.solvolio.headunit.protocol.varint
import com.solvolio.headunit.protocol.wppFrame
import com.solvolio.headunit.transport.readFully
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** What the stand-in phone does; every field is a setting of the main (`--name=value`). */
data class PhoneOptions(
    val name: String = "Pixel",
    val prefix: String = "Stand-in",
    /** Answer the version request; false closes the connection instead. */
    val answerVersion: Boolean = true,
    /** 0 accepts the head unit's version, 0xFFFF refuses it. */
    val versionStatus: Int = 0,
    val modeIndex: Int = 0,
    val videoBuffers: Int = 3,
    val audioBuffers: Int = 2,
    /** How long the microphone is held open. */
    val micMillis: Long = 400,
    /** How long the session stays up before the phone shuts it down (touches arrive meanwhile). */
    val holdMillis: Long = 0,
    /** Where to dial the port the bootstrap announces: loopback, not the announced address. */
    val host: String = "127.0.0.1",
    val port: Int = 5288,
)

class PhoneStandIn(
    private val options: PhoneOptions = PhoneOptions(),
    private val print: (String) -> Unit = { println("[phone] $it") },
) {
    /** Every line printed, for whoever drives the stand-in. */
    val lines = CopyOnWriteArrayList<String>()
    val micBuffers = AtomicInteger()
    val micBytes = AtomicLong()
    private val acks = AtomicInteger()
    private val channelsOpen = CountDownLatch(9)
    private val shutdown = CountDownLatch(1)

    private fun say(line: String) {
        lines += line
        print(line)
    }

    // ---------------------------------------------------------------- Bluetooth bootstrap (WPP)

    /** The phone's side of the bootstrap; after the start request it dials the port and projects. */
    fun runWireless(input: InputStream, output: OutputStream) {
        var port = 0
        while (true) {
            val header = ByteArray(4).also { input.readFully(it) }
            val length = u16(header, 0)
            val id = u16(header, 2)
            val body = ByteArray(length).also { input.readFully(it) }
            val fields = ProtoReader(body).fields()
            when (id) {
                4 -> {
                    say("WPP version request")
                    output.write(wppFrame(5, proto { int32(1, 1); int32(2, 6) }))
                    output.flush()
                }
                11 -> {
                    val ap = ProtoReader(fields.bytes(5)).fields()
                    val tcp = ProtoReader(fields.bytes(4)).fields()
                    say("WPP setup info ssid=${ap.text(2)} password=${ap.text(4)} bssid=${ap.text(3)} address=${tcp.text(1)} port=${tcp.varint(2)}")
                }
                3 -> say("WPP info response ssid=${fields.text(1)} password=${fields.text(2)} bssid=${fields.text(3)}")
                9 -> {
                    say("WPP ping response ${fields.varint(1)}")
                    // The ping is asked last, after the start request: its answer means both were answered.
                    if (port > 0) return Socket(options.host, port).use { runAap(it.getInputStream(), it.getOutputStream()) }
                }
                1 -> {
                    port = fields.varint(2)!!.toInt()
                    say("WPP start request address=${fields.text(1)} port=$port")
                    output.write(wppFrame(2, ByteArray(0)) + wppFrame(8, proto { int64(1, 42) }))
                    output.flush()
                }
                else -> say("WPP message $id")
            }
        }
    }

    // ---------------------------------------------------------------- projection session (AAP)

    private val framer = AapFramer()
    private lateinit var out: OutputStream
    private val tls = HeadUnitTls(serverContext.createSSLEngine().apply { useClientMode = false })

    /** The phone's side of one session, until it shuts the session down or the head unit closes. */
    fun runAap(input: InputStream, output: OutputStream) {
        out = output
        val reader = AapReader({ input.readFully(it) })
        val request = reader.next()
        say("version request ${u16(request.payload, 2)}.${u16(request.payload, 4)}")
        if (!options.answerVersion) return output.close()
        send(0, control = true, encrypted = false, messageBytes(2, shorts(1, 1, options.versionStatus)))
        if (options.versionStatus == 0xFFFF) return

        tls.nextHandshakeFlight(null)
        while (!tls.handshakeDone) {
            val flight = tls.nextHandshakeFlight(reader.next().body)
            if (flight.isNotEmpty()) send(0, control = true, encrypted = false, messageBytes(3, flight))
        }
        say("TLS up ${tls.cipherSuite}")
        val receiver = thread(isDaemon = true, name = "phone-rx") {
            try {
                while (true) receive(reader.next())
            } catch (e: Exception) {
                say("head unit closed the connection")
            }
            shutdown.countDown()
        }
        if (!channelsOpen.await(30, TimeUnit.SECONDS)) return say("channels did not all open")
        play()
        receiver.join(10_000)
    }

    private fun play() {
        sendMedia(3, 0x8000, proto { int32(1, 3) })
        sendMedia(3, 0x8001, proto { int32(1, 1); int32(2, options.modeIndex) })
        repeat(options.videoBuffers) { i -> sendBuffer(3, i, byteArrayOf(0, 0, 0, 1, 0x65, i.toByte())) }
        for (channel in 4..6) {
            sendMedia(channel, 0x8000, proto { int32(1, 1) })
            sendMedia(channel, 0x8001, proto { int32(1, channel) })
            repeat(options.audioBuffers) { i -> sendBuffer(channel, i, ByteArray(64) { (it * channel).toByte() }) }
        }
        sendMedia(2, 0x8001, proto { int32(1, 10) })
        sendMedia(2, 0x8001, proto { int32(1, 13) })
        sendControl(18, proto { int32(1, 1) })
        sendControl(13, proto { int32(1, 2) })
        send(0, control = true, encrypted = false, messageBytes(11, proto { int64(1, 7) }))
        sendControl(11, proto { int64(1, 8) })
        sendControl(17, proto { int32(1, 1) })
        sendMedia(7, 0x8000, proto { int32(1, 1) })
        sendMedia(7, 0x8005, proto { bool(1, true) })
        Thread.sleep(options.micMillis)
        sendMedia(7, 0x8002, ByteArray(0))
        say("microphone closed after ${micBuffers.get()} buffers, ${micBytes.get()} bytes")
        Thread.sleep(options.holdMillis)
        sendControl(15, proto { int32(1, 1) })
        shutdown.await(10, TimeUnit.SECONDS)
    }

    private fun receive(message: AapMessage) {
        val clear = if (message.encrypted) message.copy(payload = tls.decrypt(message.payload)) else message
        val id = clear.messageId
        val fields by lazy { ProtoReader(clear.body).fields() }
        val channel = clear.channel
        when {
            channel == 0 && id == 4 -> say("auth complete")
            channel == 0 && id == 6 -> {
                say("service discovery: ${fields.count { it.field == 1 }} channels, head unit ${fields.text(2)}")
                sendControl(5, proto { string(4, options.name); string(5, options.prefix) })
            }
            channel == 0 && id == 7 -> {
                val opened = fields.varint(2)
                sendControl(8, proto { int32(1, 0) })
                say("channel $opened opened")
                channelsOpen.countDown()
            }
            channel == 0 && id == 12 -> say("ping response ${fields.varint(1)}${if (message.encrypted) " (encrypted)" else ""}")
            channel == 0 && id == 14 -> say("navigation focus ${fields.varint(1)}")
            channel == 0 && id == 16 -> {
                say("shutdown response")
                shutdown.countDown()
            }
            channel == 0 && id == 19 -> say("audio focus ${fields.varint(1)}")
            id == 0x8004 -> {
                acks.incrementAndGet()
                say("ack ch$channel session ${fields.varint(1)} value ${fields.varint(2)}")
            }
            id == 0x8008 -> say("video focus ${fields.varint(1)}")
            channel == 2 && id == 0x8002 -> say("sensor start response")
            channel == 2 && id == 0x8003 -> {
                val night = ProtoReader(fields.bytes(10)).fields().varint(1)
                val driving = ProtoReader(fields.bytes(13)).fields().varint(1)
                say("sensor event night=$night driving=$driving")
            }
            channel == 1 && id == 0x8001 -> {
                val event = ProtoReader(fields.bytes(3)).fields()
                val point = ProtoReader(event.bytes(1)).fields()
                say("touch x=${point.varint(1)} y=${point.varint(2)} action=${event.varint(3)}")
            }
            id == 0x8003 -> say("setup response ch$channel max unacked ${fields.varint(2)}")
            channel == 7 && id == 0x8006 -> say("microphone open response")
            channel == 7 && id == 0 -> {
                micBuffers.incrementAndGet()
                micBytes.addAndGet((clear.payload.size - 10).toLong())
            }
            else -> say("ch$channel message 0x${id.toString(16)}")
        }
    }

    private fun sendBuffer(channel: Int, index: Int, data: ByteArray) {
        // Even buffers carry a timestamp (id 0, microseconds), odd ones none (id 1).
        val body = if (index % 2 == 0) ByteBuffer.allocate(8).putLong(1_000_000L * (index + 1)).array() + data else data
        send(channel, control = false, encrypted = true, tls.encrypt(messageBytes(index % 2, body)))
    }

    private fun sendMedia(channel: Int, id: Int, body: ByteArray) =
        send(channel, control = false, encrypted = true, tls.encrypt(messageBytes(id, body)))

    private fun sendControl(id: Int, body: ByteArray) =
        send(0, control = true, encrypted = true, tls.encrypt(messageBytes(id, body)))

    private fun send(channel: Int, control: Boolean, encrypted: Boolean, payload: ByteArray) = synchronized(framer) {
        out.write(framer.encode(channel, control, encrypted, payload))
        out.flush()
    }

    companion object {
        /** The phone's TLS server side, with a key pair made by the JDK's keytool at first use. */
        val serverContext: SSLContext by lazy {
            val store = File.createTempFile("phone", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "phone", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=Stand-in phone", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "standin",
            ).redirectErrorStream(true).start()
            check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, "standin".toCharArray()) }.keyManagers
            SSLContext.getInstance("TLSv1.2").apply { init(managers, null, null) }
        }

        private fun u16(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

        private fun shorts(vararg values: Int) =
            ByteBuffer.allocate(values.size * 2).apply { values.forEach { putShort(it.toShort()) } }.array()

        private fun List<ProtoField>.bytes(field: Int): ByteArray = firstOrNull { it.field == field && it.wire == 2 }?.bytes ?: ByteArray(0)

        /** `--host=127.0.0.1 --port=5288 --videoBuffers=3 ...`: dials the head unit's TCP port and projects. */
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = args.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
            val defaults = PhoneOptions()
            val options = PhoneOptions(
                name = settings["name"] ?: defaults.name,
                videoBuffers = settings["videoBuffers"]?.toInt() ?: defaults.videoBuffers,
                audioBuffers = settings["audioBuffers"]?.toInt() ?: defaults.audioBuffers,
                modeIndex = settings["modeIndex"]?.toInt() ?: defaults.modeIndex,
                micMillis = settings["micMillis"]?.toLong() ?: defaults.micMillis,
                holdMillis = settings["holdMillis"]?.toLong() ?: defaults.holdMillis,
                host = settings["host"] ?: defaults.host,
                port = settings["port"]?.toInt() ?: defaults.port,
            )
            Socket(options.host, options.port).use { PhoneStandIn(options).runAap(it.getInputStream(), it.getOutputStream()) }
        }
    }
}
