package app.brareto.vpn

import app.brareto.vpn.host.AndroidHost
import app.brareto.vpn.host.ConfigServer
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, with Robolectric as the host and the config-server stand-in
 * serving the example config, then prints what the screen shows and writes a screenshot.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        ConfigServer(File("stubs/config-server/config5.json")).use { server ->
            MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE).encode("API", server.url)
            val host = AndroidHost()
            host.launch()
            host.run(3000)
            println("Screen ${host.activity.javaClass.simpleName}:")
            host.screenText().forEach { println("  $it") }
            println("Screenshot: " + host.screenshot(File("target/start.png")).absolutePath)
        }
    }
}
