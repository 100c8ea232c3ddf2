package com.solvolio.headunit.protocol

import com.solvolio.headunit.transport.TcpTransport
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PhoneOptions
import stubs.PhoneStandIn

class SessionTest {

    /** Records what the session hands to the media side. */
    class RecordingSink : ProjectionSink {
        /**
         * A copy-on-write list lets the test thread read or filter events while session callbacks
         * may still be adding to it.
         */
        val events = CopyOnWriteArrayList<String>()
        /**
         * Counted down once by onSessionEnded, so await() returns as soon as the session reports
         * its end for any reason.
         */
        val ended = CountDownLatch(1)
        /**
         * Released by the first video format, which is the test's sign that channels are open and
         * media has started.
         */
        val videoFormat = CountDownLatch(1)
        /**
         * Volatile because the test thread polls it in busy loops while the session sets it.
         */
        @Volatile var microphone = false
        override fun onVideoFormat(width: Int, height: Int) { events += "video ${width}x$height"; videoFormat.countDown() }
        override fun onVideoFrame(data: ByteArray, timestampUs: Long) { events += "frame ${data.size} @$timestampUs" }
        override fun onAudioFormat(channel: Int, codec: Int, sampleRate: Int, channelCount: Int) { events += "audio ch$channel $sampleRate/$channelCount" }
        override fun onAudioFrame(channel: Int, data: ByteArray) { events += "sound ch$channel ${data.size}" }
        override fun onMicrophone(open: Boolean) { microphone = open }
        override fun onSessionEnded(reason: String) { events += "ended $reason"; ended.countDown() }
    }

    /**
     * Two video modes; the phone picks one by index, so modeIndex 1 must yield "video 1280x720".
     */
    private val profile = HeadUnitProfile("Head unit", "00:11:22:33:44:55", "Car", listOf(VideoMode(800, 480, 160, 1), VideoMode(1280, 720, 160, 2)), 0, false)

    /** Starts an AapSession as the service does, over loopback, with the stand-in phone dialling in. */
    private fun session(options: PhoneOptions, sink: RecordingSink): Pair<AapSession, PhoneStandIn> {
        val phone = PhoneStandIn(options)
        // Port 0 picks a free port; use closes only the listening socket on return, while the
        // accepted socket lives on inside the TcpTransport.
        ServerSocket(0).use { server ->
            thread { Socket("127.0.0.1", server.localPort).use { phone.runAap(it.getInputStream(), it.getOutputStream()) } }
            val session = AapSession(TcpTransport(server.accept()), HeadUnitTls(), profile, sink) { println("[head unit] $it") }
            session.start()
            return session to phone
        }
    }

    @Test
    fun theStandInPhonePlaysAWholeSession() {
        val sink = RecordingSink()
        // 600 ms of open microphone leaves room for several 20 ms sends from the loop below.
        val (session, phone) = session(PhoneOptions(modeIndex = 1, micMillis = 600), sink)
        assertTrue(sink.videoFormat.await(20, TimeUnit.SECONDS))
        // A touch in the middle of a 1080x720 view; scaled to the chosen 1280x720 mode, 540
        // becomes 540*1280/1080 = 640 and 360 stays 360, as the phone's "touch x=640 y=360" line
        // expects.
        session.sendTouch(TouchPhase.DOWN, 540f, 360f, 1080, 720)
        // Also stops once the session has ended, so the wait cannot hang if the microphone never
        // opens.
        while (sink.ended.count > 0 && !sink.microphone) Thread.sleep(10)
        while (sink.microphone) { session.sendMicrophone(ByteArray(320) { 1 }); Thread.sleep(20) }
        assertTrue(sink.ended.await(20, TimeUnit.SECONDS))

        assertEquals(phone.lines.filter { it.startsWith("channel") }, ChannelId.OPEN_ORDER.map { "channel $it opened" })
        assertEquals(listOf("frame 6 @1000000", "frame 6 @0", "frame 6 @3000000"), sink.events.filter { it.startsWith("frame") })
        assertTrue(sink.events.containsAll(listOf("video 1280x720", "audio ch4 48000/2", "audio ch5 16000/1", "sound ch6 64")))
        // Channels 4, 5 and 6 each get 2 audio buffers, so 3*2 = 6 sound events.
        assertEquals(6, sink.events.count { it.startsWith("sound") })
        assertTrue(phone.lines.containsAll(listOf(
            "ack ch3 session 1 value 3", "ack ch6 session 6 value 2", "setup response ch3 max unacked 10",
            "audio focus 1", "navigation focus 2", "ping response 7", "ping response 8 (encrypted)",
            "sensor event night=0 driving=null", "sensor event night=null driving=0", "video focus 1",
            "touch x=640 y=360 action=0", "microphone open response", "shutdown response",
        )))
        assertTrue(phone.micBytes.get() >= 320)
        assertEquals("Stand-in Pixel", session.phoneName)
    }

    @Test
    fun aRefusedOrMissingVersionResponseEndsTheSessionWithTheSinkTold() {
        // The two failure cases: the phone refuses the version with status 0xFFFF, or it closes
        // the connection without answering.
        for (options in listOf(PhoneOptions(versionStatus = 0xFFFF), PhoneOptions(answerVersion = false))) {
            val sink = RecordingSink()
            val (_, phone) = session(options, sink)
            assertTrue(sink.ended.await(20, TimeUnit.SECONDS))
            // The phone saw only the version request, so the session stopped before TLS or any
            // channel.
            assertEquals(listOf("version request 1.1"), phone.lines)
        }
    }
}
