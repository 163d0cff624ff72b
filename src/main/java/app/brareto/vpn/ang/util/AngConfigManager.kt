package app.brareto.vpn.ang.util

import android.content.Context
import app.brareto.vpn.ang.util.MmkvManager.ServerConfig
import java.net.URI
import java.util.UUID
import org.json.JSONObject

object AngConfigManager {
    /**
     * Stores each line that is a share link under [subid], replacing that subscription's servers
     * unless [append]; returns how many were stored.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        if (server.isNullOrBlank()) return 0
        val imported = server.lines().mapNotNull { parseShareLink(it.trim(), subid) }
        if (imported.isEmpty()) return 0
        val kept = MmkvManager.decodeServerList().filter { append || it.subid != subid }
        MmkvManager.encodeServerList(kept + imported)
        return imported.size
    }

    /**
     * vmess:// carries base64 JSON ("ps", "add", "port"); vless://, trojan:// and ss:// are
     * `scheme://id@host:port?…#name`. Anything else, or a link without host and port, gives null.
     */
    private fun parseShareLink(link: String, subid: String): ServerConfig? = try {
        val guid = UUID.randomUUID().toString()
        when (link.substringBefore("://")) {
            "vmess" -> {
                val json = JSONObject(Utils.decode(link.removePrefix("vmess://")))
                val address = json.getString("add")
                ServerConfig(guid, subid, json.optString("ps", address), address, json.get("port").toString().toInt(), link)
            }
            "vless", "trojan", "ss" -> {
                val uri = URI(link)
                if (uri.host == null || uri.port <= 0) null
                else ServerConfig(guid, subid, uri.fragment ?: uri.host, uri.host, uri.port, link)
            }
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    /** There is no older storage format here, so nothing is migrated. */
    @Suppress("UNUSED_PARAMETER")
    fun migrateLegacyConfig(context: Context): Boolean? = null
}
