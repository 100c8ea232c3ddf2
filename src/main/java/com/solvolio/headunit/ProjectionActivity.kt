package com.solvolio.headunit

import android.os.Bundle
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.solvolio.headunit.databinding.ActivityProjectionBinding
import com.solvolio.headunit.protocol.TouchPhase
import com.solvolio.headunit.service.Diagnostics

/**
 * The full-screen projection view. The AAP video is rendered on a surface; the system bars are
 * hidden and touch input is forwarded to the session.
 */
class ProjectionActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the listener is registered in onStart, so logListener never
     * reads it uninitialised.
     */
    private lateinit var binding: ActivityProjectionBinding

    /** Shows the most recent non-blank line of the diagnostics text in the status overlay. */
    private val logListener: (String) -> Unit = { text ->
        // Only the last non-blank line is shown.
        val latest = text.lineSequence().lastOrNull { it.isNotBlank() }.orEmpty()
        if (latest.isNotBlank()) binding.statusText.text = latest
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProjectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keep the head unit screen on while projecting.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs after setContentView because the insets controller is built on binding.root.
        hideSystemBars()

        binding.exitButton.setOnClickListener {
            // Tear down the AAP session and leave.
            ProjectionHub.closeSession()
            // onEnded may also fire from closing the session; the isFinishing check there stops a
            // second finish.
            finish()
        }

        // The decoder renders into this surface — attach (or re-attach) whenever it is created
        // or changes.
        binding.surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) =
                ProjectionHub.attachSurface(holder.surface)

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
                ProjectionHub.attachSurface(holder.surface)

            // The hub keeps the last Surface; onStart re-attaches it only if it is still valid.
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })

        // Forward touch input to the session: view coordinates and size plus action phase.
        binding.surface.setOnTouchListener { v, event ->
            val phase = when (event.actionMasked) {
                // The position sent below is that of the finger that went down or up (actionIndex);
                // a move reports the first finger's.
                MotionEvent.ACTION_DOWN -> TouchPhase.DOWN
                MotionEvent.ACTION_POINTER_DOWN -> TouchPhase.DOWN   // another finger hit the screen
                MotionEvent.ACTION_UP -> TouchPhase.UP
                MotionEvent.ACTION_POINTER_UP -> TouchPhase.UP       // that other finger lifted
                // A cancelled gesture is reported as a lift, so the session never sees a touch
                // left pressed.
                MotionEvent.ACTION_CANCEL -> TouchPhase.UP
                else -> TouchPhase.MOVE
            }
            ProjectionHub.touch(phase, event.getX(event.actionIndex), event.getY(event.actionIndex), v.width, v.height)
            // Returning true consumes ACTION_DOWN, which is needed for the later MOVE and UP
            // events to reach this listener.
            true
        }

        // Finish when the session ends, unless already finishing.
        ProjectionHub.onEnded = { if (!isFinishing) finish() }
    }

    override fun onStart() {
        super.onStart()
        Diagnostics.listen(logListener)
        // Re-attach an already valid surface on a re-start.
        (binding.surface.holder.surface)?.takeIf { it.isValid }?.let {
            ProjectionHub.attachSurface(it)
        }
    }

    override fun onStop() {
        // Paired with listen in onStart, so the overlay gets no updates while stopped.
        Diagnostics.unlisten(logListener)
        super.onStop()
    }

    /** Immersive fullscreen: hide status + navigation bars, reappear on edge swipe. */
    private fun hideSystemBars() {
        // Lets the content draw behind the hidden bars instead of leaving inset space.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, binding.root)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe from the edge shows the bars briefly, then they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
