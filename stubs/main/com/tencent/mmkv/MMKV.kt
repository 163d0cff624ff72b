// Stand-in for the MMKV key-value store (com.tencent.mmkv): each ID is kept in the app's SharedPreferences of that name.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String) {

    /** Looked up on every call, so handles kept across tests follow the latest initialize(). */
    private val prefs: SharedPreferences
        get() = checkNotNull(appContext) { "MMKV.initialize was not called" }
            .getSharedPreferences(id, Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun decodeString(key: String): String? = decodeString(key, null)
    fun decodeString(key: String, default: String?): String? = prefs.all[key] as? String ?: default

    fun decodeBool(key: String): Boolean = decodeBool(key, false)
    fun decodeBool(key: String, default: Boolean): Boolean = prefs.all[key] as? Boolean ?: default

    fun decodeInt(key: String, default: Int): Int = prefs.all[key] as? Int ?: default

    fun decodeLong(key: String, default: Long): Long = prefs.all[key] as? Long ?: default

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2

        @Volatile
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            val app = context.applicationContext
            appContext = app
            // Returns filesDir itself, while MMKV returns its root folder, by default an mmkv
            // folder inside filesDir.
            return app.filesDir.absolutePath
        }

        /**
         * The mode is ignored here, so MULTI_PROCESS_MODE shares nothing across processes, unlike
         * in MMKV.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun mmkvWithID(id: String, mode: Int): MMKV = MMKV(id)
    }
}
