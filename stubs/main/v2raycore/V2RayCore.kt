// Stand-in for the V2Ray proxy core (a Go library): checks the share link and tracks whether it runs; it forwards no traffic.
package v2raycore

import org.json.JSONObject
import java.net.URI
import java.util.Base64

class V2RayCore(private val shareLink: String, private val tunFd: Int) {

    @Volatile
    var isRunning: Boolean = false
        private set

    /** Throws IllegalArgumentException for a share link it cannot read. */
    fun start() {
        require(isReadable(shareLink)) { "Unreadable share link: $shareLink" }
        isRunning = true
    }

    fun stop() {
        isRunning = false
    }

    private fun isReadable(link: String): Boolean = when {
        link.startsWith(VMESS) -> readsVmess(link.removePrefix(VMESS))
        URL_SCHEMES.any(link::startsWith) -> runCatching {
            val uri = URI(link)
            !uri.host.isNullOrEmpty() && uri.port > 0
        }.getOrDefault(false)
        else -> false
    }

    /** vmess:// carries base64 (standard or URL-safe, padding optional) of a JSON object with "add" and "port". */
    private fun readsVmess(encoded: String): Boolean = runCatching {
        val standard = encoded.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        val padded = standard + "=".repeat((4 - standard.length % 4) % 4)
        val json = JSONObject(String(Base64.getDecoder().decode(padded), Charsets.UTF_8))
        json.optString("add").isNotEmpty() && (json.optString("port").toIntOrNull() ?: 0) > 0
    }.getOrDefault(false)

    private companion object {
        const val VMESS = "vmess://"
        val URL_SCHEMES = listOf("vless://", "trojan://", "ss://")
    }
}
