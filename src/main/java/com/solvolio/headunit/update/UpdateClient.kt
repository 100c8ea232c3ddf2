package com.solvolio.headunit.update

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.solvolio.headunit.ProjectionHub
import com.solvolio.headunit.UpdateActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Checks the device's own version against what is published, and decides whether to say so.
 */
object UpdateClient {

    /** The update manifest. */
    const val MANIFEST_URL = "https://updates.example/updates.json"

    /** A system property that points the client at another manifest, such as the stand-in server's. */
    const val MANIFEST_PROPERTY = "headunit.update.manifest"

    private const val PREFS = "wireless_aa"
    private const val DISMISSED = "dismissed_update_code"

    /** Whether an update prompt is on screen. */
    @Volatile
    var showing = false

    /**
     * Check, and act: show the update prompt when a newer build is offered and,
     * unless forced, no session is running and the build was not dismissed.
     */
    fun promptIfNewer(
        context: Context,
        force: Boolean = false,
        onResult: ((String) -> Unit)? = null,
    ) {
        val app = context.applicationContext
        // The network fetch runs off the main thread.
        Thread {
            val offer = fetch()
            val silently = !force && ProjectionHub.session != null
            val remember = !force && !silently
            val answer: String? = when {
                offer == null -> "Could not reach the update server."
                // A code of 1 or lower counts as the installed build.
                offer.versionCode <= 1 -> "This stereo is already on 1.0.0."
                else -> {
                    if (remember) dismissedCode(app)
                    null
                }
            }
            Handler(Looper.getMainLooper()).post {
                // The session and the dismissed code are checked again here, since either may have
                // changed during the fetch; force skips both checks.
                if (offer != null && offer.versionCode > 1) {
                    val skip = !force && (
                        ProjectionHub.session != null ||
                            dismissedCode(app) >= offer.versionCode
                        )
                    // Only one prompt at a time, even when forced.
                    if (!skip && !showing) {
                        showing = true
                        app.startActivity(UpdateActivity.intent(app, offer))
                    }
                }
                // onResult runs only for failure or up-to-date messages, never when a prompt is
                // offered.
                if (answer != null) onResult?.invoke(answer)
            }
        }.start()
    }

    /** Put off until the next build, rather than keep asking about this one. */
    fun dismiss(context: Context, versionCode: Int) {
        // Only one code is kept, so dismissing 5 hides offers up to 5 while 6 still prompts.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(DISMISSED, versionCode).apply()
    }

    fun fetch(): UpdateOffer? {
        return try {
            val conn = URL(System.getProperty(MANIFEST_PROPERTY, MANIFEST_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Cache-Control", "no-cache")
            // Non-2xx replies yield null; any exception, including bad JSON, also yields null.
            conn.inputStream.bufferedReader().use { r ->
                if (conn.responseCode in 200..299) parse(r.readText()) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun parse(body: String): UpdateOffer? {
        val j = JSONObject(body)
        val versionCode = j.optInt("versionCode", 0)
        val url = j.optString("url")
        // An offer needs a positive code and a download URL; a missing version name becomes the
        // code, and a missing size becomes -1.
        if (versionCode <= 0 || url.isNullOrBlank()) return null
        return UpdateOffer(
            versionName = j.optString("version", versionCode.toString()),
            versionCode = versionCode,
            releasedAt = j.optString("releasedAt"),
            sizeBytes = j.optLong("sizeBytes", -1L),
            sizeLabel = j.optString("size"),
            notes = j.optString("notes"),
            url = url,
        )
    }

    private fun dismissedCode(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(DISMISSED, 0)

    fun intentExtras(intent: Intent, offer: UpdateOffer) {
        intent.putExtra("version", offer.versionName)
        intent.putExtra("code", offer.versionCode)
        intent.putExtra("released", offer.releasedAt)
        intent.putExtra("size", offer.sizeBytes)
        intent.putExtra("size_label", offer.sizeLabel)
        intent.putExtra("notes", offer.notes)
        intent.putExtra("url", offer.url)
    }
}
