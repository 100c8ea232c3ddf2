/*
 * Stand-in for the update server: the JDK's HttpServer on loopback serves an update manifest built
 * from its settings and the file that the manifest's url names, with its real length. Point the
 * app at it with -Dheadunit.update.manifest=http://127.0.0.1:PORT/updates.json.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

data class UpdateOptions(
    val port: Int = 0,
    val version: String = "1.1.0",
    val versionCode: Int = 2,
    val releasedAt: String = "2026-12-01T09:30:00Z",
    val size: String = "",
    val sizeBytes: Long = 300_000,
    val notes: String = "Faster reconnects.",
    /** Where the build lies; empty means the file this server serves itself. */
    val url: String = "",
)

class UpdateServer(private val options: UpdateOptions = UpdateOptions()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), options.port), 0)
    val manifestUrl: String get() = "http://127.0.0.1:${server.address.port}/updates.json"
    private val fileUrl: String get() = "http://127.0.0.1:${server.address.port}/headunit-${options.version}.apk"
    /** The build offered: made-up bytes of the given size. */
    private val build = ByteArray(options.sizeBytes.toInt()) { (it % 241).toByte() }

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when (path) {
                "/updates.json" -> manifest().toByteArray()
                fileUrl.substringAfter(server.address.port.toString()) -> build
                else -> null
            }
            println("[update server] ${exchange.requestMethod} $path -> ${if (body == null) 404 else 200}")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun manifest(): String = JSONObject()
        .put("version", options.version)
        .put("versionCode", options.versionCode)
        .put("releasedAt", options.releasedAt)
        .put("size", options.size)
        .put("sizeBytes", options.sizeBytes)
        .put("notes", options.notes)
        .put("url", options.url.ifBlank { fileUrl })
        .toString()

    override fun close() = server.stop(0)

    companion object {
        /** `--port=8099 --version=1.1.0 --versionCode=2 --releasedAt=... --size=... --sizeBytes=... --notes=... --url=...` */
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = args.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
            val defaults = UpdateOptions()
            val server = UpdateServer(
                UpdateOptions(
                    port = settings["port"]?.toInt() ?: 8099,
                    version = settings["version"] ?: defaults.version,
                    versionCode = settings["versionCode"]?.toInt() ?: defaults.versionCode,
                    releasedAt = settings["releasedAt"] ?: defaults.releasedAt,
                    size = settings["size"] ?: defaults.size,
                    sizeBytes = settings["sizeBytes"]?.toLong() ?: defaults.sizeBytes,
                    notes = settings["notes"] ?: defaults.notes,
                    url = settings["url"] ?: defaults.url,
                ),
            )
            println("[update server] serving ${server.manifestUrl}: ${server.manifest()}")
            Thread.currentThread().join()
        }
    }
}
