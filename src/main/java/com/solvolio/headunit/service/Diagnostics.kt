package com.solvolio.headunit.service

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A small in-memory ring of diagnostic lines, published to listeners as they arrive.
 */
object Diagnostics {
    /**
     * Oldest lines drop first once this is exceeded, so the 251st entry evicts the first.
     */
    private const val MAX_LINES = 250
    private val lines = ArrayDeque<String>()
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val main = Handler(Looper.getMainLooper())

    fun log(message: String) {
        // SimpleDateFormat is not thread-safe, so the clock is read under its own lock.
        val entry = "${synchronized(clock) { clock.format(Date()) }}  $message"
        // The text is joined under the lock so each snapshot matches the trimmed ring exactly.
        val snapshot = synchronized(lines) {
            lines.addLast(entry)
            while (lines.size > MAX_LINES) lines.removeFirst()
            lines.joinToString("\n")
        }
        // Listeners always run on the main thread, and each gets the whole log, not just the new
        // line.
        main.post { listeners.forEach { it(snapshot) } }
    }

    fun snapshot(): String = synchronized(lines) { lines.joinToString("\n") }

    /** Replays current contents to the listener, then keeps supplying updates on the main thread. */
    fun listen(listener: (String) -> Unit) {
        // Added before the replay so no line is missed; a line may then arrive twice, which is
        // harmless since every delivery is the full text.
        listeners.add(listener)
        listener(snapshot())
    }

    fun unlisten(listener: (String) -> Unit) {
        listeners.remove(listener)
    }
}
