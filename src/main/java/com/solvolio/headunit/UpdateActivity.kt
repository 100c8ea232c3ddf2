/*
 * Shows an offered app update, downloads its APK into the app cache on a background thread and
 * hands the file to the system package installer. onCreate rebuilds the offer from intent extras
 * and starts the download at once. The worker posts progress to the UI thread, stores the finished
 * file in apkFile and calls readyToInstall, which launches the installer. If the app may not
 * install packages yet, install opens the system permission screen and onResume retries once that
 * permission is granted. The shared lastWorker makes each new download wait for the previous one
 * to end before it writes the same file.
 */
package com.solvolio.headunit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.solvolio.headunit.databinding.ActivityUpdateBinding
import com.solvolio.headunit.update.UpdateClient
import com.solvolio.headunit.update.UpdateOffer
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone

/** Downloads the offered update in-app, then installs it. */
class UpdateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUpdateBinding
    private lateinit var offer: UpdateOffer
    /**
     * The running download thread. startDownload checks it so repeated taps never start a second
     * download, and "later" interrupts it.
     */
    private var worker: Thread? = null
    private var apkFile: File? = null     // set once the download finishes
    /**
     * Set only when install had to open the permission screen, so that ordinary resumes never
     * relaunch the installer.
     */
    private var waitingForPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UpdateClient.showing = true          // tell UpdateClient this screen is up
        binding = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // offerFrom returns null when the URL is missing or the version code is not positive, and
        // the screen closes. onDestroy still runs and resets UpdateClient.showing.
        offer = offerFrom(intent) ?: run { finish(); return }

        binding.updateDetails.text = details(offer)
        binding.updateAction.setOnClickListener { startDownload() }
        binding.updateLater.setOnClickListener {
            worker?.interrupt()                // dismiss = cancel the download
            UpdateClient.dismiss(this, offer.versionCode)
            finish()
        }

        // Downloading IS the action of this screen — begin immediately.
        startDownload()
    }

    override fun onResume() {
        super.onResume()
        // Came back from the "allow installs" settings screen.
        val apk = apkFile
        // The permission is checked again because the user may come back without granting it. In
        // that case the flag stays set and the next resume tries again.
        if (waitingForPermission && apk != null && canInstall()) {
            waitingForPermission = false
            install(apk)
        }
    }

    override fun onDestroy() {
        UpdateClient.showing = false
        // The recreated screen downloads anew, so this screen's download stops.
        if (isChangingConfigurations) worker?.interrupt()
        super.onDestroy()
    }

    // ── download ──────────────────────────────────────────────────────────
    private fun startDownload() {
        // A finished or failed worker is no longer alive, so retrying creates a new thread.
        if (worker?.isAlive == true) return

        binding.updateAction.isEnabled = false
        binding.updatePercent.visibility = View.VISIBLE
        binding.updateProgress.visibility = View.VISIBLE
        binding.updateStatus.visibility = View.VISIBLE
        binding.updatePercent.text = "0%"
        binding.updateProgress.isIndeterminate = false
        binding.updateProgress.progress = 0
        binding.updateStatus.text = getString(R.string.update_downloading)

        // The file name is fixed, so each download overwrites the previous APK. mkdirs does
        // nothing when the folder already exists.
        val dir = File(cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, "Wireless-Android-Auto.apk")

        // The previous thread is read before the new one is stored in lastWorker, so the new
        // thread joins the earlier download and not itself.
        val previous = lastWorker
        worker = Thread {
            try {
                previous?.join()               // an earlier screen's download has let go of the file
                download(offer.url, target) { done, total ->
                    runOnUiThread { showProgress(done, total) }
                }
                // Kept so that onResume can install the file after the user returns from the
                // permission screen.
                apkFile = target
                runOnUiThread { readyToInstall(target) }
            } catch (_: InterruptedException) {
                target.delete()                // cancelled
            } catch (e: Exception) {
                runOnUiThread {
                    binding.updateAction.isEnabled = true
                    binding.updateAction.text = getString(R.string.update_retry)
                    binding.updateStatus.text = e.message ?: getString(R.string.update_failed)
                    binding.updateAction.setOnClickListener { startDownload() }
                }
            }
        }.also { lastWorker = it; it.start() }
    }

    private fun showProgress(done: Long, total: Long) {
        if (total > 0) {
            // The multiplication comes before the division so precision is kept. For example,
            // 5,242,880 of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25%. coerceIn caps
            // the value if the server sends more bytes than it announced.
            val pct = (done * 100 / total).toInt().coerceIn(0, 100)
            binding.updateProgress.isIndeterminate = false
            binding.updateProgress.progress = pct
            binding.updatePercent.text = "$pct%"
            binding.updateStatus.text = getString(
                R.string.update_progress_of, formatBytes(done), formatBytes(total))
        } else {
            // total is -1 when the server sends no Content-Length, so the bar spins and the bytes
            // received are shown instead of a percentage.
            binding.updateProgress.isIndeterminate = true
            binding.updatePercent.text = formatBytes(done)
            binding.updateStatus.text = getString(R.string.update_downloading)
        }
    }

    private fun readyToInstall(apk: File) {
        binding.updateProgress.progress = 100
        binding.updatePercent.text = "100%"
        binding.updateStatus.text = getString(R.string.update_ready)
        binding.updateAction.isEnabled = true
        binding.updateAction.text = getString(R.string.update_install)
        binding.updateAction.setOnClickListener { install(apk) }
        // The button stays on "install", so the user can reopen the installer if they dismiss it.
        install(apk)   // show the Android installer right away
    }

    // ── install ───────────────────────────────────────────────────────────
    private fun install(apk: File) {
        // This is the per-app "install unknown apps" permission. Without it the installer intent
        // cannot install, so the system settings page for this package is opened instead.
        if (!packageManager.canRequestPackageInstalls()) {
            waitingForPermission = true
            binding.updateStatus.text = getString(R.string.update_allow_install)
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        // getUriForFile throws unless a FileProvider with this authority is declared and its paths
        // cover cache/updates.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(view)
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: getString(R.string.update_failed), Toast.LENGTH_LONG).show()
        }
    }

    private fun canInstall(): Boolean = packageManager.canRequestPackageInstalls()

    // ── update info ───────────────────────────────────────────────────────
    private fun details(o: UpdateOffer): String {
        val released = formatReleased(o.releasedAt)
        // The server-provided label is preferred. A missing size (-1) formats to an empty string.
        val size = o.sizeLabel.ifBlank { formatBytes(o.sizeBytes) }
        val notes = o.notes.ifBlank { "" }
        val sb = StringBuilder()
        // The "from" version is the versionName of the app as currently installed.
        sb.append(getString(R.string.update_from_to, packageManager.getPackageInfo(packageName, 0).versionName, o.versionName)).append("\n")
        sb.append(getString(R.string.update_meta, released, size))
        if (notes.isNotBlank()) sb.append("\n").append(notes)
        return sb.toString()
    }

    companion object {
        const val EXTRA_VERSION = "version"
        const val EXTRA_CODE = "code"
        const val EXTRA_RELEASED = "released"
        const val EXTRA_SIZE = "size"
        const val EXTRA_SIZE_LABEL = "size_label"
        const val EXTRA_NOTES = "notes"
        const val EXTRA_URL = "url"

        /** The newest download of any update screen; the next one writes the file after it ends. */
        @Volatile private var lastWorker: Thread? = null

        /**
         * NEW_TASK allows this screen to be started from a context that is not an activity.
         */
        fun intent(context: Context, offer: UpdateOffer): Intent =
            Intent(context, UpdateActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .also { UpdateClient.intentExtras(it, offer) }

        private fun offerFrom(intent: Intent): UpdateOffer? {
            val url = intent.getStringExtra(EXTRA_URL) ?: return null
            // A missing code reads as 0, so it is rejected the same way as a non-positive code.
            val code = intent.getIntExtra(EXTRA_CODE, 0)
            if (code <= 0) return null
            return UpdateOffer(
                versionName = intent.getStringExtra(EXTRA_VERSION).orEmpty(),
                versionCode = code,
                releasedAt = intent.getStringExtra(EXTRA_RELEASED).orEmpty(),
                sizeBytes = intent.getLongExtra(EXTRA_SIZE, -1L),
                sizeLabel = intent.getStringExtra(EXTRA_SIZE_LABEL).orEmpty(),
                notes = intent.getStringExtra(EXTRA_NOTES).orEmpty(),
                url = url,
            )
        }

        private fun download(url: String, target: File, onProgress: (Long, Long) -> Unit) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // The timeouts are in milliseconds: 20 s to connect and 60 s for each read.
                // HttpURLConnection follows redirects only within the same protocol.
                connectTimeout = 20_000; readTimeout = 60_000; instanceFollowRedirects = true
            }
            // Reading responseCode performs the request. Any status outside 2xx becomes an
            // exception whose message is shown in the status text.
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("Download failed (${conn.responseCode})")
            }
            val total = conn.contentLengthLong
            var done = 0L
            FileOutputStream(target).use { output ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        // Interruption is checked only between reads, so a blocked read can delay
                        // cancelling by up to the read timeout.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        // This runs once per chunk of up to 16 KB, and each call posts one UI
                        // update.
                        onProgress(done, total)
                    }
                }
            }
            // A truncated transfer is detected only when the length is known. With total -1, a
            // short file passes this check.
            if (total > 0 && target.length() != total) {
                target.delete()
                throw IllegalStateException("Download stopped early")
            }
        }

        private fun formatBytes(bytes: Long): String {
            // A negative value means the size is unknown and formats to an empty string. For
            // example, 1,572,864 bytes becomes 1536 KB and then "1.5 MB". Locale.US keeps the
            // decimal point.
            if (bytes < 0) return ""
            if (bytes < 1024) return "$bytes B"
            val kb = bytes / 1024.0
            if (kb < 1024) return "%.1f KB".format(Locale.US, kb)
            return "%.1f MB".format(Locale.US, kb / 1024.0)
        }

        private fun formatReleased(iso: String): String {
            if (iso.isBlank()) return "just now"
            // The timestamp is accepted with or without milliseconds. It is parsed as UTC and
            // shown in the device's time zone and locale.
            val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            for (p in patterns) {
                try {
                    val d = java.text.SimpleDateFormat(p, Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso)
                    if (d != null) return java.text.SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(d)
                } catch (_: Exception) {}
            }
            // If neither pattern parses, the raw string is shown unchanged.
            return iso
        }
    }
}
