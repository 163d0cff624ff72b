package app.brareto.vpn.ang.service

import android.content.Context
import android.content.Intent

/**
 * Starts the VPN service and carries the messages between it and the screens: broadcasts kept
 * inside the app.
 */
object V2RayServiceManager {
    const val ACTION_SERVICE = "app.brareto.vpn.action.SERVICE"
    const val ACTION_UI = "app.brareto.vpn.action.UI"
    const val KEY_MESSAGE = "message"
    const val MSG_QUERY_STATE = 1
    const val MSG_STOP = 2
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_STOPPED = 12

    /** Starts the VPN service for the selected server. */
    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }

    fun sendMessage(context: Context, action: String, message: Int) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(KEY_MESSAGE, message))
    }
}
