package com.solvolio.headunit

import android.view.Surface
import com.solvolio.headunit.media.ProjectionMedia
import com.solvolio.headunit.protocol.AapSession
import com.solvolio.headunit.protocol.TouchPhase

/**
 * Connects the live [AapSession] with [ProjectionActivity] (which owns the SurfaceView), so input
 * from the activity reaches the session and the surface reaches the decode media.
 */
object ProjectionHub {
    @Volatile var session: AapSession? = null
    /** The decode media for the current session, or null. */
    @Volatile var media: ProjectionMedia? = null
        set(value) {
            // Assigning null stores it and hands no surface over.
            field = value
            // If a Surface already exists, hand it to the new media right away.
            surfaceRef?.takeIf { it.isValid }?.let { value?.setSurface(it) }
        }
    /** The last Surface handed over by the activity. */
    @Volatile private var surfaceRef: Surface? = null

    /** Called by the activity when the decode surface becomes available (or is recreated). */
    fun attachSurface(surface: Surface) {
        // Stored first, so media assigned later still receives this surface through the setter.
        surfaceRef = surface
        media?.setSurface(surface)
    }

    fun touch(phase: TouchPhase, x: Float, y: Float, viewWidth: Int, viewHeight: Int) {
        // Dropped when no session is open.
        session?.sendTouch(phase, x, y, viewWidth, viewHeight)
    }

    /** Ask an open projection session to close. */
    fun closeSession() {
        // Does nothing when no session is open.
        session?.close()
    }

    /** Set by the activity so it can be closed when the session ends. */
    var onEnded: (() -> Unit)? = null
}
