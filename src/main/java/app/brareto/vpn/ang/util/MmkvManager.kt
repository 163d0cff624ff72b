/*
 * Keeps the server list as one JSON array string under SERVER_LIST and the selected server's guid
 * under SELECTED_SERVER, both in the multi-process MMKV store "MAIN". encodeServerList always
 * replaces the whole list, and getSelectedServer finds the guid in a freshly decoded list.
 */
package app.brareto.vpn.ang.util

import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored servers and the selected one, in the "MAIN" store.
 */
object MmkvManager {
    const val ID_MAIN = "MAIN"
    const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SERVERS = "SERVER_LIST"
    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }

    /** One server of a subscription, with the share link it came from. */
    data class ServerConfig(
        val guid: String, val subid: String, val name: String,
        val address: String, val port: Int, val link: String
    )

    fun decodeServerList(): List<ServerConfig> {
        /**
         * An absent list reads as "[]" and gives an empty list; an entry missing any of the six
         * keys makes getString or getInt throw JSONException.
         */
        val array = JSONArray(mainStorage.decodeString(KEY_SERVERS, "[]"))
        return List(array.length()) {
            val o = array.getJSONObject(it)
            ServerConfig(
                o.getString("guid"), o.getString("subid"), o.getString("name"),
                o.getString("address"), o.getInt("port"), o.getString("link")
            )
        }
    }

    fun encodeServerList(servers: List<ServerConfig>) {
        val array = JSONArray()
        for (s in servers) {
            array.put(
                JSONObject().put("guid", s.guid).put("subid", s.subid).put("name", s.name)
                    .put("address", s.address).put("port", s.port).put("link", s.link)
            )
        }
        mainStorage.encode(KEY_SERVERS, array.toString())
    }

    fun getSelectedServer(): ServerConfig? {
        val guid = mainStorage.decodeString(KEY_SELECTED_SERVER)
        // Null when nothing is selected or the guid left the list, e.g. after a reimport gave the
        // servers new random guids.
        return decodeServerList().find { it.guid == guid }
    }

    fun setSelectedServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    fun removeAllServer() {
        mainStorage.removeValueForKey(KEY_SERVERS)
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
    }
}
