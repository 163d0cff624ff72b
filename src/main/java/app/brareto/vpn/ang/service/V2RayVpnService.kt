/*
 * Runs the VPN tunnel. onStartCommand builds a tunnel for the stored selected server and passes
 * its file descriptor and share link to V2RayCore. Only after that succeeds does it start TimerV
 * and broadcast MSG_STATE_RUNNING. The receiver registered in onCreate answers state queries and
 * stop requests sent on ACTION_SERVICE. Every stop goes through stopV2Ray: a stop message, a
 * revoke, a failed start, or a destroy with an open tunnel.
 */
package app.brareto.vpn.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import app.brareto.vpn.ang.util.MmkvManager
import app.brareto.vpn.me.app.TimerV
import app.brareto.vpn.me.app.Uti
import java.net.InetAddress
import v2raycore.V2RayCore

/**
 * The VPN: builds the tunnel, runs the proxy core with the selected server's share link and the
 * session timer, and reports its state to the screens.
 */
class V2RayVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    private var core: V2RayCore? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra(V2RayServiceManager.KEY_MESSAGE, 0)) {
                // Says nothing when the core isn't running, so a screen that asked keeps its own
                // not-running default.
                V2RayServiceManager.MSG_QUERY_STATE ->
                    if (core?.isRunning == true) report(V2RayServiceManager.MSG_STATE_RUNNING)
                V2RayServiceManager.MSG_STOP -> stopV2Ray()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Not exported, so only broadcasts from this app, such as sendMessage with the package
        // set, reach it.
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(V2RayServiceManager.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start while the core runs keeps the current tunnel and core.
        if (core?.isRunning == true) return START_STICKY
        try {
            val server = MmkvManager.getSelectedServer() ?: throw IllegalStateException("no selected server")
            val fd = Builder().setSession(server.name).setMtu(1500)
                .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish() ?: throw IllegalStateException("no VPN consent")
            tunnel = fd
            core = V2RayCore(server.link, fd.fd).also { it.start() }
        } catch (e: Exception) {
            Log.e("V2RayVpnService", "start failed", e)
            // Releases whatever was already set up, e.g. closes the tunnel when the core failed to
            // start.
            stopV2Ray()
            return START_NOT_STICKY
        }
        startService(Intent(this, TimerV::class.java))
        report(V2RayServiceManager.MSG_STATE_RUNNING)
        return START_STICKY
    }

    override fun onRevoke() {
        stopV2Ray()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        // stopV2Ray clears tunnel before stopSelf, so the destroy that follows a stop doesn't run
        // it twice.
        if (tunnel != null) stopV2Ray()
        super.onDestroy()
    }

    private fun stopV2Ray() {
        core?.stop()
        core = null
        tunnel?.close()
        tunnel = null
        Uti.stopTimerService(this)
        report(V2RayServiceManager.MSG_STATE_STOPPED)
        stopSelf()
    }

    private fun report(message: Int) = V2RayServiceManager.sendMessage(this, V2RayServiceManager.ACTION_UI, message)
}
