/*
 * Application class that loads a native library when the class loads and exposes the native eli
 * function. On start it stores itself in main and then initializes MMKV.
 */
package app.brareto.vpn.me.app

import androidx.multidex.MultiDexApplication

import com.tencent.mmkv.MMKV

class Main: MultiDexApplication() {

    companion object {
        lateinit var main: Main
        init {
            System.loadLibrary("media_multi_line_vand")
        }
    }

    external fun eli(nik: String): String

    override fun onCreate() {
        super.onCreate()
        main = this
        MMKV.initialize(this)
    }
    private val myStorage by lazy{ MMKV.mmkvWithID(SMM.ID_MY, MMKV.MULTI_PROCESS_MODE) }
}
