// Stand-in for the app's remote config server (config5.php): serves a JSON config file and the files beside it over loopback HTTP.
package app.brareto.vpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection

class ConfigServer(private val config: File) : AutoCloseable {
    private val folder: File = config.absoluteFile.parentFile.canonicalFile
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), 0), 0).apply {
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }

    val url: String = urlOf(CONFIG_PATH)

    fun urlOf(name: String): String = "http://$HOST:${server.address.port}/$name"

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.sendResponseHeaders(405, -1)
        val name = exchange.requestURI.path.removePrefix("/")
        val file = if (name == CONFIG_PATH) config else siblingOrNull(name)
        if (file == null || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        val body = file.readBytes()
        val type = if (file == config) "application/json"
        else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    /** Only files directly in the config file's folder are served. */
    private fun siblingOrNull(name: String): File? =
        File(folder, name).canonicalFile.takeIf { it.parentFile == folder }

    private companion object {
        const val HOST = "127.0.0.1"
        const val CONFIG_PATH = "config5.php"
    }
}
