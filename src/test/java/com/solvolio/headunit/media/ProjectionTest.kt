package com.solvolio.headunit.media

import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.TextView
import com.solvolio.headunit.service.Diagnostics
import com.solvolio.headunit.MainActivity
import com.solvolio.headunit.ProjectionActivity
import com.solvolio.headunit.ProjectionHub
import com.solvolio.headunit.R
import com.solvolio.headunit.service.TrustStore
import com.solvolio.headunit.start.Host
import com.solvolio.headunit.update.UpdateClient
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PhoneOptions
import stubs.PhoneStandIn

@RunWith(RobolectricTestRunner::class)
class ProjectionTest {
    /**
     * Each test gets a fresh Host, whose shutDown after the test destroys the service and stops
     * the log printing.
     */
    private val host = Host()

    @After
    fun stop() = host.shutDown()

    /** The service on, and a stand-in phone dialling its TCP port. */
    private fun phoneSession(options: PhoneOptions): PhoneStandIn {
        System.setProperty(UpdateClient.MANIFEST_PROPERTY, "http://127.0.0.1:9/none")
        TrustStore(host.app).enabled = true
        host.launch(MainActivity::class.java)
        // The service's instance exists only once a Host turn has carried out the start that the
        // enabled dashboard asked for.
        assertTrue(host.runUntil(5_000) { host.headUnit() != null })
        val phone = PhoneStandIn(options)
        thread(isDaemon = true) { Socket("127.0.0.1", 5288).use { phone.runAap(it.getInputStream(), it.getOutputStream()) } }
        // The session counts as up once the projection screen is on top and the phone has logged
        // closing its microphone, so the counts checked right after are taken at that point.
        assertTrue(host.runUntil(20_000) { host.top<ProjectionActivity>() != null && phone.lines.any { it.startsWith("microphone closed") } })
        return phone
    }

    @Test
    fun theScreenShowsVideoAndPlaysSound_sendsTouchAndMicrophone_andExitClosesBoth() {
        val phone = phoneSession(PhoneOptions(micMillis = 1_500, holdMillis = 20_000))
        val screen = host.top<ProjectionActivity>()!!
        assertEquals(3, host.decodedFrames.get())
        assertEquals(listOf(128L, 128L, 128L), host.played.values.map { it.get() })
        assertTrue(phone.micBytes.get() > 0)

        val surface = screen.findViewById<View>(R.id.surface)
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, surface.width / 4f, surface.height / 2f, 0))
        // Action 0 is ACTION_DOWN, and the phone logs the point as it received it.
        assertTrue(host.runUntil(5_000) { "touch x=200 y=240 action=0" in phone.lines })

        Diagnostics.log("newest line")
        // One turn runs the main looper so the screen's status line picks up the new log line.
        host.turn()
        assertTrue(screen.findViewById<TextView>(R.id.statusText).text.endsWith("newest line"))

        screen.findViewById<View>(R.id.exitButton).performClick()
        assertTrue(host.runUntil(5_000) { host.top<ProjectionActivity>() == null && "head unit closed the connection" in phone.lines })
        assertEquals(null, ProjectionHub.session)
    }

    @Test
    fun theMicrophoneStopsWhenClosed_andTheScreenClosesWhenThePhoneEnds() {
        val phone = phoneSession(PhoneOptions(micMillis = 1_500, holdMillis = 1_500))
        Thread.sleep(300) // buffers already on their way when the phone closed the microphone
        val sent = phone.micBuffers.get()
        assertTrue(host.runUntil(10_000) { host.top<ProjectionActivity>() == null })
        assertTrue("shutdown response" in phone.lines)
        // Once the pause has let buffers already in flight arrive, no more come: the count taken
        // then is the count at the end.
        assertEquals(sent, phone.micBuffers.get())
    }

    @Test
    fun aSurfaceArrivingAfterTheFormatStillGetsTheBuffersBeforeIt() {
        // No surface yet, so the two frames after the format are held back and nothing reaches the
        // decoder until setSurface, which then decodes both.
        val media = ProjectionMedia({})
        media.onVideoFormat(800, 480)
        media.onVideoFrame(byteArrayOf(0, 0, 0, 1, 0x67), 0)
        media.onVideoFrame(byteArrayOf(0, 0, 0, 1, 0x65), 33_000)
        assertEquals(0, host.decodedFrames.get())
        media.setSurface(Surface(SurfaceTexture(0)))
        assertEquals(2, host.decodedFrames.get())
        media.onSessionEnded("test")
    }
}
