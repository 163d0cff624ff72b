/*
 * Holds MMKV key names and writes remote configuration into a multi-process MMKV store with the ID
 * "STORAGE". saveAdmob copies fields of a config JSON object into that store. The two on/off flags
 * become booleans and everything else is kept as a string. saveServers clears the existing servers
 * through MmkvManager and saves the config entries joined by newlines.
 */
package app.brareto.vpn.me.app

import android.content.Context

import app.brareto.vpn.ang.util.MmkvManager

import com.tencent.mmkv.MMKV

import org.json.JSONArray
import org.json.JSONObject

object SMM {
    const val TIME = "TIME"
    const val ID_MY = "STORAGE"
    const val MAIN_STS = "MAIN_STS"
    const val UPDATE_STS = "UPDATE_STS"
    const val PACKAGE_NAME = "app.brareto.vpn"
    const val APP_PACKAGE = "APP_PACKAGE"
    const val RUN_COUNT = "RUN_COUNT"
    const val ADMOB_APP_ID = "ADMOB_APP_ID"
    const val APP_RUN_COUNT = "APP_RUN_COUNT"
    const val SERVERS = "SERVERS"
    const val LOGS_ENABLED = "LOGS_ENABLED"
    const val ADMOB_ID = "ADMOB_ID"
    const val INTER_REWARD = "INTER_REWARD"
    const val INTER_AC = "INTER_AC"
    const val INTER_DC = "INTER_DC"
    const val SPLASH_STS = "SPLASH_STS"
    const val RATED = "RATED"
    const val DEV = "DEV"
    const val ACCEPTED = "TERMS_ACCEPT"
    const val AD_WAIT_TIME = "AD_WAIT_TIME"
    const val LAST_SERVER_UPDATE = "LAST_SERVER_UPDATE"
    const val LAST_SERVER_NAME = "LAST_SERVER_NAME"
    const val IS_LAST_CONNECTION_IS_VIP = "IS_LAST_CONNECTION_IS_VIP"
    const val IS_SERVER_UPDATED_IN_SPL = "IS_SERVER_UPDATED_IN_SPL"
    const val IS_DT_INIT_DONE = "IS_DT_INIT_DONE"
    const val APP_API_KEY = "APP_API_KEY"
    const val BM_SELLER_ID = "BM_SELLER_ID"
    const val BM_PRICE_FLOOR = "BM_PRICE_FLOOR"
    const val BM_PRICE_FLOOR_STATUS = "BM_PRICE_FLOOR_STATUS"
    const val BM_STATUS = "BM_STATUS"
    const val API = "https://config.example/config5.php"
    /**
     * Opened lazily on first use, so MMKV must already be initialized, as Main.onCreate does,
     * before any save call.
     */
    private val myStorage by lazy { MMKV.mmkvWithID(ID_MY, MMKV.MULTI_PROCESS_MODE) }

    /**
     * Each get throws if its field is missing, so one absent key stops the save partway and leaves
     * the earlier fields written.
     */
    fun saveAdmob(jsonObject: JSONObject, context: Context) {
        myStorage.encode(APP_PACKAGE, jsonObject.get("PackageName").toString())
        myStorage.encode(TIME, jsonObject.get("time").toString())
        // Only the exact string "on" stores true; "ON", "1" or any other value stores false.
        myStorage.encode(BM_STATUS, jsonObject.get("BM_status").toString() == "on")
        myStorage.encode(BM_SELLER_ID, jsonObject.get("BM_sellerID").toString())
        myStorage.encode(BM_PRICE_FLOOR, jsonObject.get("BM_ecpm_floor").toString())
        myStorage.encode(BM_PRICE_FLOOR_STATUS, jsonObject.get("BM_ecpm_status").toString() == "on")
        myStorage.encode(AD_WAIT_TIME, jsonObject.get("show_time").toString())
        myStorage.encode(MAIN_STS, jsonObject.get("status").toString())
        myStorage.encode(UPDATE_STS, jsonObject.get("update").toString())
        myStorage.encode(ADMOB_APP_ID, jsonObject.get("admob-app-id").toString())
        myStorage.encode(INTER_REWARD, jsonObject.get("reward").toString())
        myStorage.encode(INTER_AC, jsonObject.get("ac").toString())
        myStorage.encode(INTER_DC, jsonObject.get("dc").toString())
        myStorage.encode(APP_API_KEY, jsonObject.get("app-id").toString())
    }

    /**
     * For [{"config":"a"},{"config":"b"}] the stored string is "a\nb\n", with a newline after
     * every entry. An empty array stores an empty string. Servers are removed first, even if
     * reading a later entry throws.
     */
    fun saveServers(array: JSONArray){
        MmkvManager.removeAllServer()
        val str = StringBuilder()
        for (i in 0 until array.length()) {
            str.append(array.getJSONObject(i).get("config").toString() + "\n")
        }
        myStorage.encode(SERVERS, str.toString())
    }
}
