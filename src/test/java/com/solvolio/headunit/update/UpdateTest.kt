/*
 * Tests the dashboard's update check and UpdateActivity against an UpdateServer, whose manifest
 * URL is put into the system property UpdateClient reads. Every test starts with
 * UpdateClient.showing cleared and the property pointing at a loopback port expected to refuse
 * connections; serve() closes any earlier server and starts one with new options, so a single test
 * can change the server's answers between checks. check() presses the button and returns the toast
 * text, or null when the update screen opened instead. Per the assertions, the build under test is
 * 1.0.0 with version code 1.
 */
package com.solvolio.headunit.update

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.solvolio.headunit.MainActivity
import com.solvolio.headunit.ProjectionHub
import com.solvolio.headunit.R
import com.solvolio.headunit.UpdateActivity
import com.solvolio.headunit.protocol.AapSession
import com.solvolio.headunit.protocol.ByteTransport
import com.solvolio.headunit.protocol.HeadUnitProfile
import com.solvolio.headunit.protocol.HeadUnitTls
import com.solvolio.headunit.protocol.SessionTest
import com.solvolio.headunit.protocol.VideoMode
import com.solvolio.headunit.start.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.UpdateOptions
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val host = Host()
    private var server: UpdateServer? = null

    @Before
    fun noPromptYet() {
        // showing is shared across tests, so it is cleared here to keep a screen left open by an
        // earlier test from blocking this one.
        UpdateClient.showing = false
        System.setProperty(UpdateClient.MANIFEST_PROPERTY, "http://127.0.0.1:9/updates.json")
    }

    @After
    fun stop() {
        server?.close()
        host.shutDown()
    }

    private fun serve(options: UpdateOptions) {
        server?.close()
        // Each new server's manifest URL replaces the property, so the next check asks this
        // server.
        server = UpdateServer(options).also { System.setProperty(UpdateClient.MANIFEST_PROPERTY, it.manifestUrl) }
    }

    /** Presses "Check for updates" and returns the toast it gives, or null once the update screen opens. */
    private fun check(dashboard: MainActivity): String? {
        // Clears earlier toasts so only one raised by this click can be returned.
        ShadowToast.reset()
        dashboard.findViewById<View>(R.id.checkUpdateButton).performClick()
        host.runUntil(5_000) { ShadowToast.getLatestToast() != null || host.top<UpdateActivity>() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun text(activity: UpdateActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun theCheckOffersANewerBuild_saysWhenCurrentOrUnreachable() {
        val dashboard = host.launch(MainActivity::class.java)
        // No server is running yet, so the check fails to connect.
        assertEquals("Could not reach the update server.", check(dashboard))
        serve(UpdateOptions(versionCode = 1))
        // Version code 1 equals the running build, so only a toast appears.
        assertEquals("This stereo is already on 1.0.0.", check(dashboard))
        serve(UpdateOptions(version = "1.2.0", versionCode = 3, size = "12.4 MB", notes = "Night mode fixes."))
        // Version code 3 is newer, so the update screen opens and no toast is shown.
        assertEquals(null, check(dashboard))
        val details = text(host.top<UpdateActivity>()!!, R.id.updateDetails)
        assertTrue(details, details.startsWith("Update from 1.0.0 to 1.2.0\nReleased 1 Dec 2026, "))
        assertTrue(details, details.endsWith(" · 12.4 MB\nNight mode fixes."))
    }

    @Test
    fun theScreenDownloadsToTheInstallStep_laterRemembersTheBuild() {
        // A 300,000-byte download, large enough to run through the progress display to 100%.
        serve(UpdateOptions(sizeBytes = 300_000))
        val dashboard = host.launch(MainActivity::class.java)
        check(dashboard)
        val screen = host.top<UpdateActivity>()!!
        assertTrue(host.runUntil(10_000) { text(screen, R.id.updatePercent) == "100%" })
        assertEquals(screen.getString(R.string.update_allow_install), text(screen, R.id.updateStatus))
        // Without permission to install packages, the app opens the system screen where the user
        // can grant it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.systemScreens.last().action)

        // Once installing is allowed, the action button hands the downloaded file to the installer
        // through the FileProvider URI checked below.
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        screen.findViewById<View>(R.id.updateAction).performClick()
        host.turn()
        val install = host.systemScreens.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.solvolio.headunit.fileprovider/updates/Wireless-Android-Auto.apk", install.data.toString())

        // "Later" remembers this build: the automatic prompt then stays quiet, while a manual
        // check still opens the screen.
        screen.findViewById<View>(R.id.updateLater).performClick()
        host.runUntil(2_000) { host.top<UpdateActivity>() == null }
        UpdateClient.promptIfNewer(dashboard)
        // A condition that never holds simply runs the app for 1 s so any asynchronous prompt
        // would have had time to appear.
        host.runUntil(1_000) { false }
        assertEquals(null, host.top<UpdateActivity>())
        assertEquals(null, check(dashboard))
        assertTrue(host.top<UpdateActivity>() != null)
    }

    @Test
    fun aFailedDownloadOffersRetry_aRunningSessionOrABadManifestKeepTheCheckQuiet() {
        // The APK URL points at a refusing port, so the download fails and the action turns into
        // Retry, still enabled.
        serve(UpdateOptions(url = "http://127.0.0.1:9/gone.apk"))
        val dashboard = host.launch(MainActivity::class.java)
        check(dashboard)
        val screen = host.top<UpdateActivity>()!!
        assertTrue(host.runUntil(10_000) { text(screen, R.id.updateAction) == screen.getString(R.string.update_retry) })
        assertTrue(screen.findViewById<View>(R.id.updateAction).isEnabled)
        screen.findViewById<View>(R.id.updateLater).performClick()
        host.runUntil(1_000) { false }

        serve(UpdateOptions(versionCode = 5))
        // A transport that sends nothing and returns at once; the session is never started, it
        // only has to be present in ProjectionHub.
        val idle = object : ByteTransport {
            override val label = "idle"
            override fun writeFully(buffer: ByteArray) {}
            override fun readFully(buffer: ByteArray) {}
            override fun close() {}
        }
        val profile = HeadUnitProfile("", "", "", listOf(VideoMode(800, 480, 160, 1)), 0, false)
        ProjectionHub.session = AapSession(idle, HeadUnitTls(), profile, SessionTest.RecordingSink()) {}
        // With a session present, the prompt stays quiet even though version code 5 is newer.
        UpdateClient.promptIfNewer(dashboard)
        host.runUntil(1_000) { false }
        // Cleared at once so no later step or test sees a running session.
        ProjectionHub.session = null
        assertEquals(null, host.top<UpdateActivity>())

        // A manifest with version code 0 gets the same toast as an unreachable server.
        serve(UpdateOptions(versionCode = 0))
        assertEquals("Could not reach the update server.", check(dashboard))
    }
}
