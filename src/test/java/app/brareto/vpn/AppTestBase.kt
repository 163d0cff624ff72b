package app.brareto.vpn

import android.app.AlertDialog
import android.content.DialogInterface
import app.brareto.vpn.host.AndroidHost
import app.brareto.vpn.host.ConfigServer
import app.brareto.vpn.me.ac.AM
import com.fyber.FairBid
import com.tencent.mmkv.MMKV
import io.bidmachine.BidMachine
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The app started from its launcher with the config-server stand-in and VPN servers on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val folder = TemporaryFolder()
    val host by lazy { AndroidHost() }
    val storage: MMKV get() = MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE)
    private var server: ConfigServer? = null
    private val sockets = mutableListOf<ServerSocket>()

    /** A share link of a server that answers on a loopback port. */
    fun liveServer(name: String): String {
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        sockets += socket
        return "trojan://pw@127.0.0.1:${socket.localPort}#${name.replace(" ", "%20")}"
    }

    /** A share link of a server whose accept queue is full: a connect waits for the SYN retry, about 1 s. */
    fun slowServer(name: String): String {
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        sockets += socket
        while (runCatching { java.net.Socket().connect(socket.localSocketAddress, 200) }.isSuccess) continue
        kotlin.concurrent.thread(isDaemon = true) {
            Thread.sleep(300)
            runCatching { while (true) socket.accept() }
        }
        return "trojan://pw@127.0.0.1:${socket.localPort}#${name.replace(" ", "%20")}"
    }

    /** A share link of a server that doesn't answer. */
    fun deadServer(name: String): String {
        val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        return "trojan://pw@127.0.0.1:$port#${name.replace(" ", "%20")}"
    }

    /** Serves the example config with [fields] changed and these [servers]. */
    fun serveConfig(servers: List<String>, vararg fields: Pair<String, String>): ConfigServer {
        val json = JSONObject(File("stubs/config-server/config5.json").readText())
        fields.forEach { json.put(it.first, it.second) }
        json.put("servers", JSONArray(servers.map { JSONObject().put("config", it) }))
        val file = File(folder.root, "config5.json").apply { writeText(json.toString()) }
        server?.close()
        return ConfigServer(file).also {
            server = it
            storage.encode("API", it.url)
        }
    }

    /** Launches the app with the terms accepted and runs until AM shows. */
    fun openMain(): AM {
        storage.encode("TERMS_ACCEPT", true)
        host.launch()
        check(host.runUntil { host.activity is AM }) { "AM did not open: ${host.screenText()}" }
        return host.activity as AM
    }

    /** Taps the connect button and runs until the VPN is up. */
    fun connect(am: AM) {
        am.binding.btnConnect.performClick()
        check(host.runUntil { am.mainViewModel.isRunning.value == true }) { "not connected: ${host.screenText()}" }
    }

    /** Taps connect while connected, confirms, and runs until the VPN is down. */
    fun disconnect(am: AM) {
        am.binding.btnConnect.performClick()
        clickDialog()
        check(host.runUntil { am.mainViewModel.isRunning.value == false }) { "still connected" }
    }

    fun <T : android.view.View> android.app.Activity.view(id: Int): T = findViewById<T>(id)!!

    fun latestDialog() = ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog

    fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        host.run(100) // the dialog's window attaches on the next frame
        latestDialog()!!.getButton(which).performClick()
        host.settle()
    }

    @After
    fun tearDown() {
        host.shutdown()
        server?.close()
        sockets.forEach { it.close() }
        FairBid.reset()
        BidMachine.fill = true
        BidMachine.showFails = false
    }
}
