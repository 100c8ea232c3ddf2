/*
 * Runs one head-unit session with a phone over a byte transport, using two daemon threads. A
 * reader thread decodes messages into a queue, and a session thread drains that queue: it sends
 * the version request, drives the TLS handshake, sends auth complete and service discovery, opens
 * the channels in order, then dispatches until the queue yields the END sentinel. Outgoing frames
 * from the session thread and from callers of sendTouch and sendMicrophone all pass through
 * writeFrame under one lock. Each channel-specific message is dropped until the handshake is done.
 * A video start sets the touch size that sendTouch scales to, and media buffers are acknowledged
 * with per-stream counters.
 */
package com.solvolio.headunit.protocol

import java.io.EOFException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * One connected phone: runs the version and TLS handshake, opens the channels one after the
 * other and routes every incoming message by channel and message id.
 */
class AapSession(
    private val transport: ByteTransport,
    private val tls: HeadUnitTls,
    private val profile: HeadUnitProfile,
    private val sink: ProjectionSink,
    private val log: (String) -> Unit,
) : AutoCloseable {

    @Volatile
    var phoneName: String = ""
        private set

    /**
     * Cleared by either worker thread when it stops and by close(). The catch blocks read it
     * first, so an ending that close() already asked for is not logged.
     */
    private val running = AtomicBoolean(true)
    private val framer = AapFramer()
    private val reader = AapReader({ transport.readFully(it) })

    /**
     * Writes happen from several threads - the session thread answering the phone and the UI
     * thread posting touch. A torn frame corrupts the stream, so every write is serialised.
     * The read side keeps its own thread.
     */
    private val writeLock = Any()

    // Filled by the reader thread; END marks the end of the stream.
    private val inbox = LinkedBlockingQueue<AapMessage>()
    /**
     * Compared by reference (===), so only this instance ends the loops, whatever its fields hold.
     */
    private val END = AapMessage(-1, 0, ByteArray(0))

    /**
     * Both threads are daemons, so they do not keep the process alive on their own.
     */
    fun start() {
        // Reads run on their own thread, so a write that blocks in dispatch never stops the
        // next read from being taken off the transport.
        thread(isDaemon = true, name = "aap-rx") {
            try {
                // reader.next() blocks until a whole message is read; put never blocks because the
                // queue has no capacity bound.
                while (running.get()) inbox.put(reader.next())
            } catch (e: Exception) {
                if (running.get()) log("${transport.label}: read ended (${e.message ?: e.javaClass.simpleName})")

                // running goes false before END is queued, so anything woken by END already sees
                // the session as stopped.
                running.set(false)
                inbox.offer(END)
            }
        }

        thread(isDaemon = true, name = "aap-session") {
            try {
                runSession()
            } catch (e: Exception) {
                if (running.get()) log("${transport.label}: session ended (${e.message ?: e.javaClass.simpleName})")
            } finally {
                // Runs after both a normal return and an exception: the microphone is switched
                // off, the sink is told the session ended, and any close error is ignored.
                running.set(false)
                sink.onMicrophone(false)
                sink.onSessionEnded(transport.label)

                try {
                    transport.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Scales view coordinates to the touch area of the current video mode.
     */
    fun sendTouch(phase: TouchPhase, x: Float, y: Float, viewWidth: Int, viewHeight: Int) {
        // Touch is dropped before the handshake and for an empty view, whose size would be used as
        // a divisor below.
        if (!running.get() || !tls.handshakeDone || viewWidth <= 0 || viewHeight <= 0) return

        // Example: x=1080 in a view 1080 wide with touchWidth 800 gives 800, coerced to 799.
        // coerceAtLeast(0) keeps the upper bound from falling below the lower one when the width
        // is 0, because coerceIn throws in that case.
        val px = (x / viewWidth * touchWidth).toInt().coerceIn(0, (touchWidth - 1).coerceAtLeast(0))
        val py =
            (y / viewHeight * touchHeight).toInt().coerceIn(0, (touchHeight - 1).coerceAtLeast(0))

        // Input channel, touch event.
        sendSpecific(
            ChannelId.INPUT, InputId.EVENT,
            touchEvent(phase, px, py, System.nanoTime() / 1000L)
        )
    }

    // Sensor types the phone has started.
    private val activeSensors = HashSet<Int>()

    /**
     * Empty buffers and anything sent before the handshake are dropped. With 320 PCM bytes, data
     * is 328 bytes and the plaintext sent is 330 bytes once the 2-byte id is prepended.
     */
    fun sendMicrophone(pcm: ByteArray) {
        if (!running.get() || !tls.handshakeDone || pcm.isEmpty()) return

        val ts = ByteBufferTimestamp.now()
        val data = ByteArray(8 + pcm.size)
        ts.copyInto(data)
        pcm.copyInto(data, destinationOffset = 8)
        // Microphone channel, media buffer: 8-byte timestamp followed by the PCM.
        sendSpecific(ChannelId.MICROPHONE, AvId.MEDIA_WITH_TIMESTAMP, data, bodyIsAlreadyPayload = true)
    }

    /**
     * The session thread also calls this on a phone shutdown request. The END it queues comes
     * after any messages already queued, so those are still dispatched first.
     */
    override fun close() {
        running.set(false)
        inbox.offer(END)

        try {
            transport.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Used only on the session thread. openChannels can be reached from a service discovery
     * request in dispatchPlain and from runSession, and this flag makes it run once.
     */
    private var channelsOpened = false

    /**
     * Any exception thrown here ends the session through the finally block in start().
     */
    private fun runSession() {
        log("${transport.label}: version request 1.1")
        // No TLS exists yet, so the version request goes unencrypted on control channel 0.
        writeFrame(0, control = true, encrypted = false, versionRequest())

        val first = take(HANDSHAKE_TIMEOUT_MS)
            ?: throw EOFException("No version response")

        if (first === END) throw EOFException("Closed before version response")

        // A null result means the first message was not a version response. error() throws
        // IllegalStateException, which ends the session.
        val version = parseVersionResponse(first.payload)
            ?: error("Unexpected first message 0x${first.messageId.toString(16)}")

        if (version.status == 0xFFFF) error("Phone rejected protocol version")

        log("${transport.label}: phone negotiated ${version.major}.${version.minor}")

        // A null input produces the opening flight. Each later call is fed one SSL_HANDSHAKE body
        // from the phone, and an empty result means nothing is sent that round.
        val firstFlight = tls.nextHandshakeFlight(null)

        if (firstFlight.isNotEmpty()) sendSsl(firstFlight)

        // Each take can still wait a full 8 s, so a take started at 7.9 s can stretch the
        // handshake to about 16 s. A timeout breaks out of the loop, and the check after it then
        // fails the session.
        val handshakeDeadline = System.nanoTime() + HANDSHAKE_TIMEOUT_MS * 1_000_000
        while (!tls.handshakeDone && System.nanoTime() < handshakeDeadline) {
            val next = take(HANDSHAKE_TIMEOUT_MS)
                ?: break

            if (next === END) throw EOFException("Closed during TLS")

            // A ping during the handshake is answered in the clear.
            if (!next.encrypted && next.messageId == ControlId.PING_REQUEST) {
                writeFrame(
                    0,
                    control = true,
                    encrypted = false,
                    messageBytes(ControlId.PING_RESPONSE, next.body)
                )
                continue
            }

            // Messages other than pings and handshake records are discarded, not kept for later.
            if (next.messageId != ControlId.SSL_HANDSHAKE) {
                log("${transport.label}: ignoring 0x${next.messageId.toString(16)} during TLS")
                continue
            }
            val second = tls.nextHandshakeFlight(next.body)
            if (second.isNotEmpty()) sendSsl(second)
        }

        if (!tls.handshakeDone) error("TLS handshake did not finish")
        log("${transport.label}: TLS up ${tls.cipherSuite}")

        // These are the first encrypted frames, both sent on control channel 0.
        sendEncryptedControl(ControlId.AUTH_COMPLETE, authComplete())
        sendEncryptedControl(ControlId.SERVICE_DISCOVERY_RESPONSE, profile.serviceDiscovery())
        log("${transport.label}: advertised video, audio, touch, sensors")

        // Give the phone a moment to answer before the channels are opened.
        poll(1_000L)?.takeIf { it !== END }?.let { dispatch(it) }

        // If the message handled during the wait was a service discovery request, channels are
        // already open and this is skipped.
        if (!channelsOpened) openChannels()

        while (running.get()) {
            // Blocks without a timeout; clearing running alone does not wake it, only END does.
            val message = inbox.take()
            if (message === END) break

            dispatch(message)
        }
    }

    /**
     * For each channel in OPEN_ORDER, sends an open request and waits up to 2 s. It polls in 250
     * ms steps so the deadline is checked at least that often. The first CHANNEL_OPEN_RESPONSE
     * received is taken as the answer for the channel just requested.
     */
    private fun openChannels() {
        if (channelsOpened) return

        // Set before the loop, so a service discovery request dispatched inline here cannot start
        // a nested run.
        channelsOpened = true
        for (channel in ChannelId.OPEN_ORDER) {
            sendEncryptedControl(ControlId.CHANNEL_OPEN_REQUEST, channelOpenRequest(channel))

            val deadline = System.nanoTime() + CHANNEL_OPEN_TIMEOUT_MS * 1_000_000
            var answered = false
            while (System.nanoTime() < deadline) {
                val message = poll(250L) ?: continue

                // running is already false whenever END is queued, so runSession's loop also ends
                // once this returns.
                if (message === END) return

                // Decrypts once here, so an encrypted message handed to dispatchPlain is not
                // decrypted again.
                val clear = plaintext(message)

                if (clear.messageId != ControlId.CHANNEL_OPEN_RESPONSE) {
                    // Anything else that arrives while waiting is handled inline; a message sent in
                    // the clear goes through dispatch, which answers a clear ping in the clear.
                    if (message.encrypted) dispatchPlain(message.channel, clear) else dispatch(message)
                    continue
                }

                // A missing field 1 reads as status 0; the status is only logged.
                val status =
                    ProtoReader(clear.body).fields().varint(1)?.toInt() ?: 0

                log("${transport.label}: channel $channel open status=$status")

                answered = true
                break
            }

            // A channel that does not answer in time is skipped and the next one is opened.
            if (!answered) {
                log("${transport.label}: channel $channel open timed out")
            }
        }

        // Tell the phone the head unit shows the projection.
        sendSpecific(ChannelId.VIDEO, AvId.VIDEO_FOCUS_INDICATION, videoFocusProjected())

    }

    private fun dispatch(message: AapMessage) {
        if (message === END) return

        // A ping in the clear is answered in the clear.
        if (!message.encrypted && message.messageId == ControlId.PING_REQUEST) {
            // The ping body is echoed back unchanged.
            writeFrame(0, true, false, messageBytes(ControlId.PING_RESPONSE, message.body))
            return
        }

        dispatchPlain(message.channel, plaintext(message))
    }

    /**
     * The first matching branch wins. Control messages match only on channel 0, and media messages
     * are matched by channel and id.
     */
    private fun dispatchPlain(channel: Int, message: AapMessage) {
        when {
            // A ping on the control channel is answered there, encrypted.
            channel == 0 && message.messageId == ControlId.PING_REQUEST -> {
                sendEncryptedControl(ControlId.PING_RESPONSE, message.body)
            }

            channel == 0 && message.messageId == ControlId.SERVICE_DISCOVERY_REQUEST -> {
                val fields = ProtoReader(message.body).fields()
                // The prefix comes first and blank parts are dropped: prefix "A" with name "B"
                // gives "A B", and with neither field present the name is "Android".
                val name = fields.text(4) ?: "Android"
                val prefix = fields.text(5) ?: ""
                phoneName = listOf(prefix, name).filter { !it.isBlank() }.joinToString(" ")
                log("${transport.label}: phone $phoneName")

                if (!channelsOpened) openChannels()
            }

            channel == 0 && message.messageId == ControlId.NAV_FOCUS_REQUEST -> {
                // A missing field 1 defaults to 2, and the type is echoed back as the response.
                val type =
                    ProtoReader(message.body).fields().varint(1)?.toInt()
                        ?: 2

                sendEncryptedControl(
                    ControlId.NAV_FOCUS_RESPONSE,
                    proto { int32(1, type) }
                )
            }

            channel == 0 && message.messageId == ControlId.SHUTDOWN_REQUEST -> {
                // The response is written before close(), so the phone receives it before the
                // transport is closed.
                sendEncryptedControl(
                    ControlId.SHUTDOWN_RESPONSE,
                    proto { int32(1, 0) }
                )

                log("${transport.label}: phone requested shutdown")
                close()
            }

            channel == 0 && message.messageId == ControlId.VOICE_SESSION_REQUEST -> {
                // Voice session: open the microphone.
                sink.onMicrophone(true)
            }

            // --- audio focus ---
            channel == 0 && message.messageId == ControlId.AUDIO_FOCUS_REQUEST -> {
                // The requested state is echoed back as granted, defaulting to 1.
                val state =
                    ProtoReader(message.body).fields().varint(1)?.toInt()
                        ?: 1

                sendEncryptedControl(
                    ControlId.AUDIO_FOCUS_RESPONSE,
                    audioFocusGranted(state)
                )
                log("${transport.label}: audio focus $state granted")
            }

            // Media messages are matched by channel number first.
            channel == ChannelId.VIDEO && message.messageId == AvId.SETUP_REQUEST -> {
                // The codec defaults to 3. The setup response advertises the video flow's limit of
                // 10 unacknowledged frames.
                video.codec = ProtoReader(message.body).fields().varint(1)?.toInt() ?: 3
                sendSpecific(
                    ChannelId.VIDEO,
                    AvId.SETUP_RESPONSE,
                    setupResponse(video.maxUnacked)
                )
                log("${transport.label}: video setup codec=${video.codec}")
            }

            channel == ChannelId.VIDEO && message.messageId == AvId.START ->
                onVideoStart(message.body)

            channel == ChannelId.VIDEO && (message.messageId == AvId.MEDIA_WITH_TIMESTAMP ||
                    message.messageId == AvId.MEDIA) -> {
                val media = mediaPayload(message.messageId, message.payload)
                sink.onVideoFrame(media.data, media.timestampUs)
                // The ack carries a running count of frames that is never reset, together with the
                // session id from the last video start.
                video.ackValue += 1
                sendSpecific(
                    ChannelId.VIDEO,
                    AvId.ACK,
                    mediaAck(video.session, video.ackValue)
                )
            }

            channel == ChannelId.VIDEO &&
                    message.messageId == AvId.VIDEO_FOCUS_REQUEST ->
                sendSpecific(ChannelId.VIDEO, AvId.VIDEO_FOCUS_INDICATION, videoFocusProjected())

            channel == ChannelId.VIDEO && message.messageId == AvId.STOP ->
                log("${transport.label}: video stopped")

            AudioStream.fromChannel(channel) != null &&
                    message.messageId == AvId.SETUP_REQUEST -> onAudioSetup(
                channel,
                message.body
            )

            AudioStream.fromChannel(channel) != null &&
                    message.messageId == AvId.START -> onAudioStart(
                channel,
                message.body
            )

            AudioStream.fromChannel(channel) != null && (message.messageId == AvId.MEDIA_WITH_TIMESTAMP ||
                    message.messageId == AvId.MEDIA) -> {
                // Every audio buffer is acknowledged.
                val stream = audio.getOrPut(channel) { AvFlow() }
                val media = mediaPayload(message.messageId, message.payload)
                sink.onAudioFrame(channel, media.data)
                stream.ackValue += 1

                sendSpecific(channel, AvId.ACK, mediaAck(stream.session, stream.ackValue))
            }

            // --- microphone ---
            channel == ChannelId.MICROPHONE && message.messageId == AvId.SETUP_REQUEST -> {
                sendSpecific(channel, AvId.SETUP_RESPONSE, setupResponse(1))
            }

            channel == ChannelId.MICROPHONE && (message.messageId == AvId.INPUT_OPEN_REQUEST ||
                    message.messageId == AvId.START) -> {
                // Only INPUT_OPEN_REQUEST gets a reply; START just switches the microphone on.
                if (message.messageId == AvId.INPUT_OPEN_REQUEST)
                    sendSpecific(
                        channel,
                        AvId.INPUT_OPEN_RESPONSE,
                        microphoneOpenResponse()
                    )

                sink.onMicrophone(true)
                log("${transport.label}: microphone open")
            }

            channel == ChannelId.MICROPHONE && message.messageId == AvId.STOP -> {
                sink.onMicrophone(false)
            }

            channel == ChannelId.SENSOR && message.messageId == SensorId.START_REQUEST -> {
                val sensorType =
                    ProtoReader(message.body).fields().varint(1)?.toInt() ?: 0

                // After the start response, an initial event is sent using the profile's night
                // mode and driving status.
                activeSensors.add(sensorType)
                sendSpecific(channel, SensorId.START_RESPONSE, sensorStartResponse())
                // Send an initial event immediately.
                sendSpecific(
                    channel,
                    SensorId.EVENT,
                    sensorEvent(sensorType, profile.nightMode, profile.drivingStatus)
                )
                log("${transport.label}: sensor $sensorType started")
            }

            // Matches on any channel, so these messages are neither handled nor logged.
            message.messageId == ControlId.SERVICE_DISCOVERY_RESPONSE -> Unit

            else -> log("${transport.label}: ch$channel msg 0x${message.messageId.toString(16)} (${message.body.size} bytes)")
        }

    }

    /**
     * Session id (field 1) and mode id (field 2) both default to 0. The mode's size replaces the
     * touch area that sendTouch scales to, and video focus is sent again.
     */
    private fun onVideoStart(body: ByteArray) {
        val start = ProtoReader(body).fields()
        video.session = start.varint(1)?.toInt() ?: 0
        val modeId =
            start.varint(2)?.toInt() ?: 0

        val mode = profile.modeFor(modeId)
        touchWidth = mode.width
        touchHeight = mode.height
        sink.onVideoFormat(mode.width, mode.height)
        sendSpecific(ChannelId.VIDEO, AvId.VIDEO_FOCUS_INDICATION, videoFocusProjected())
        log("${transport.label}: video ${mode.width}x${mode.height}")
    }

    /**
     * Only the codec comes from the message, defaulting to 1. Sample rate and channel count come
     * from the channel's AudioStream.
     */
    private fun onAudioSetup(channel: Int, body: ByteArray) {
        val stream = AudioStream.fromChannel(channel) ?: return
        val flow = audio.getOrPut(channel) { AvFlow() }
        val setup = ProtoReader(body).fields()
        flow.codec = setup.varint(1)?.toInt() ?: 1
        sendSpecific(channel, AvId.SETUP_RESPONSE, setupResponse(1))
        sink.onAudioFormat(channel, flow.codec, stream.sampleRate, stream.channelCount)
        log("${transport.label}: audio ch$channel codec=${flow.codec} ${stream.sampleRate}Hz")
    }

    /**
     * Reports the format again with the codec from setup, which is 1 if no setup arrived for this
     * channel.
     */
    private fun onAudioStart(channel: Int, body: ByteArray) {
        val stream = audio.getOrPut(channel) { AvFlow() }
        stream.session = ProtoReader(body).fields().varint(1)?.toInt() ?: 0
        val audioStream = AudioStream.fromChannel(channel) ?: return
        sink.onAudioFormat(channel, stream.codec, audioStream.sampleRate, audioStream.channelCount)
    }

    /**
     * State for one media stream: session comes from START, ackValue counts acknowledged buffers,
     * and codec comes from SETUP.
     */
    private data class AvFlow(
        var session: Int = 0,
        var ackValue: Int = 0,
        var codec: Int = 1,
        val maxUnacked: Int = 1,
    )

    private data class MediaChunk(val data: ByteArray, val timestampUs: Long)

    // Id 0 carries an 8-byte timestamp after the 2-byte id; other media buffers carry none.
    private fun mediaPayload(messageId: Int, payload: ByteArray): MediaChunk {
        /**
         * Bytes 2..9 are read as a big-endian 64-bit value: seven zero bytes then 0x64 give 100. A
         * timestamped message shorter than 10 bytes takes the else branch, so its timestamp is 0.
         */
        return if (messageId == AvId.MEDIA_WITH_TIMESTAMP && payload.size >= 10) {
            var t = 0L
            for (i in 2..9) t = (t shl 8) or (payload[i].toLong() and 0xffL)
            MediaChunk(payload.copyOfRange(10, payload.size), t)
        } else {
            // Strips the 2-byte id; a payload of 2 bytes or fewer yields empty data.
            MediaChunk(
                if (payload.size > 2) payload.copyOfRange(2, payload.size) else ByteArray(0),
                0L
            )
        }
    }

    private fun plaintext(message: AapMessage): AapMessage {
        if (!message.encrypted) return message
        val plainBody = tls.decrypt(message.payload)

        // Clearing the ENCRYPTED bit makes the copy report encrypted as false, so dispatch does
        // not decrypt it again.
        return message.copy(
            flags = message.flags and AapFlags.ENCRYPTED.inv(),
            payload = plainBody
        )
    }

    private fun sendSsl(tlsBytes: ByteArray) {
        // Handshake records travel in the clear on control channel 0.
        writeFrame(0, true, false, messageBytes(ControlId.SSL_HANDSHAKE, tlsBytes))
    }

    private fun sendEncryptedControl(id: Int, body: ByteArray) {
        val message = messageBytes(id, body)
        // Encrypting inside the lock makes the encryption order match the write order.
        synchronized(writeLock) { writeFrame(0, true, true, tls.encrypt(message)) }
    }

    private fun sendSpecific(
        channel: Int,
        id: Int,
        body: ByteArray,
        bodyIsAlreadyPayload: Boolean = false
    ) {
        // Channel-specific messages are dropped silently until the handshake is done. They are
        // sent as non-control frames.
        if (!tls.handshakeDone) return

        // A body that is already the payload only gets the id prepended as a u16.
        val plain = if (bodyIsAlreadyPayload) ByteArray(body.size + 2).also { buf ->
            buf[0] = (id ushr 8).toByte(); buf[1] = id.toByte()
            body.copyInto(buf, 2)
        }
        else messageBytes(id, body)
        synchronized(writeLock) { writeFrame(channel, false, true, tls.encrypt(plain)) }
    }

    private fun writeFrame(channel: Int, control: Boolean, encrypted: Boolean, payload: ByteArray) {
        // TLS records must reach the phone in the order they were encrypted, so encrypted senders
        // hold the (reentrant) lock around encrypt and write; framing itself needs no lock.
        val frame = framer.encode(channel, control, encrypted, payload)

        synchronized(writeLock) { transport.writeFully(frame) }
    }

    /**
     * Both wait at most timeoutMs and return null when nothing arrives in time.
     */
    private fun take(timeoutMs: Long): AapMessage? = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS)
    private fun poll(timeoutMs: Long): AapMessage? = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS)

    /**
     * Start at the profile's size and are replaced at each video start.
     */
    private var touchWidth = profile.touchWidth
    private var touchHeight = profile.touchHeight

    /**
     * Audio flows keyed by channel, created on first use by the session thread.
     */
    private val audio = HashMap<Int, AvFlow>()
    /**
     * Video allows up to 10 unacknowledged frames, the value sent in its setup response.
     */
    private val video = AvFlow(maxUnacked = 10)

    companion object {
        // Used both as the wait for each handshake message and as the overall handshake deadline.
        private const val HANDSHAKE_TIMEOUT_MS = 8_000L
        // The wait for each channel's open response before moving on to the next channel.
        private const val CHANNEL_OPEN_TIMEOUT_MS = 2_000L
    }

}
