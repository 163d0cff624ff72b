package app.brareto.vpn.me.app

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.brareto.vpn.R
import app.brareto.vpn.me.ac.AM
import app.brareto.vpn.me.ac.AW
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import com.tencent.mmkv.MMKV
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared helpers of the screens: the config fetch, the stored settings, navigation, the
 * time-over notification and small drawing helpers.
 */
object Uti {
    interface Updater {
        fun onUpdate()
        fun onResponse()
        fun onError(err: String)
    }

    private val myStorage by lazy { MMKV.mmkvWithID(SMM.ID_MY, MMKV.MULTI_PROCESS_MODE) }
    const val NOTIFICATION_ID = 20230924
    private const val CHANNEL_ID = "VPN_STATUS"
    const val privacyPolicyUrl = "https://config.example/privacy.html"
    const val termsUrl = "https://config.example/terms.html"
    private val flags = mapOf(
        "DE" to R.drawable.flag_de, "NL" to R.drawable.flag_nl, "US" to R.drawable.flag_us,
        "GB" to R.drawable.flag_gb, "FR" to R.drawable.flag_fr
    )

    /** Allowed session in minutes. */
    val VPNTime: Int get() = myStorage.decodeString(SMM.TIME, "60").toString().toInt()

    /** Ad wait in seconds. */
    val adMeTime: Int get() = myStorage.decodeString(SMM.AD_WAIT_TIME, "10").toString().toInt()

    /**
     * Fetches the config from the "API" setting, saves its ad settings and servers, and reports a
     * forced update ("update" = "on2") with onUpdate, anything else with onResponse.
     */
    fun updateServers(updater: Updater, context: Context) {
        val url = myStorage.decodeString("API", SMM.API).toString()
        val request = StringRequest(Request.Method.GET, url, { response ->
            try {
                val json = JSONObject(response)
                SMM.saveAdmob(json, context)
                SMM.saveServers(json.getJSONArray("servers"))
                if (json.get("update").toString() == "on2") updater.onUpdate() else updater.onResponse()
            } catch (e: JSONException) {
                updater.onError(e.message.toString())
            }
        }, { error -> updater.onError(error.toString()) })
        Volley.newRequestQueue(context).add(request)
    }

    /** Whether the ads of a kind ("main") are on: its "<KIND>_STS" setting is "on". */
    fun isAdsRun(type: String) = myStorage.decodeString(type.uppercase() + "_STS", "off") == "on"

    fun isBMEnabled() = myStorage.decodeBool(SMM.BM_STATUS, false)

    fun isBMPriceFloorEnabled() = myStorage.decodeBool(SMM.BM_PRICE_FLOOR_STATUS, false)

    fun runCountIncrease() {
        myStorage.encode(SMM.RUN_COUNT, myStorage.decodeInt(SMM.RUN_COUNT, 0) + 1)
    }

    fun freeMemory() {
        System.gc()
    }

    fun logMessage(msg: String) {
        Log.d("Uti", msg)
    }

    /** Debug toast, shown only while LOGS_ENABLED is on. */
    fun show(msg: String) {
        if (myStorage.decodeBool(SMM.LOGS_ENABLED, false))
            Toast.makeText(Main.main, msg, Toast.LENGTH_LONG).show()
    }

    fun stopTimerService(context: Context) {
        context.stopService(Intent(context, TimerV::class.java))
    }

    /** Tells that the VPN stopped; tapping it opens AM with from = "NOT". */
    fun showNotification() {
        val context = Main.main
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notification_channel)).build()
        )
        val intent = Intent(context, AM::class.java).putExtra("from", "NOT")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.power)
            .setContentTitle(context.getString(R.string.vpn_stopped_title))
            .setContentText(context.getString(R.string.vpn_stopped_text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun gotoAppPage(activity: Activity) =
        openStorePage(activity, myStorage.decodeString(SMM.APP_PACKAGE, SMM.PACKAGE_NAME).toString())

    fun gotoRatePage(activity: Activity) = openStorePage(activity, activity.packageName)

    private fun openStorePage(activity: Activity, packageName: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    /** Opens the in-app page (AW) with the url as an extra. */
    fun gotoBrowser(url: String, context: Context) {
        context.startActivity(Intent(context, AW::class.java).putExtra("url", url))
    }

    fun formatMilliseconds(ms: Long): String {
        val seconds = ms / 1000
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /** Percent done of a countdown: (total - left) * 100 / total. */
    fun getProgressWith2Number(total: Int, left: Int) = (total - left) * 100.0 / total

    fun getColorFromAttrs(context: Context, attr: Int) = MaterialColors.getColor(context, attr, Color.BLACK)

    /** Background of the opening screens: a soft surface gradient, top down when [flag]. */
    fun getGradient(context: Context, flag: Boolean) = GradientDrawable(
        if (flag) GradientDrawable.Orientation.TOP_BOTTOM else GradientDrawable.Orientation.BOTTOM_TOP,
        intArrayOf(SurfaceColors.SURFACE_3.getColor(context), SurfaceColors.SURFACE_0.getColor(context))
    )

    /** A rectangle in the surface tone of elevation [type] with the given corner radii. */
    fun getCornerShape(type: Int, activity: AppCompatActivity, tl: Int, tr: Int, br: Int, bl: Int) =
        GradientDrawable().apply {
            setColor(SurfaceColors.values()[type].getColor(activity))
            cornerRadii = floatArrayOf(
                tl.toFloat(), tl.toFloat(), tr.toFloat(), tr.toFloat(),
                br.toFloat(), br.toFloat(), bl.toFloat(), bl.toFloat()
            )
        }

    fun shakeView(view: View, listener: Animation.AnimationListener) {
        view.startAnimation(TranslateAnimation(0f, 20f, 0f, 0f).apply {
            duration = 500
            interpolator = CycleInterpolator(4f)
            setAnimationListener(listener)
        })
    }

    /** The flag of the country code that starts the server name, e.g. "DE Frankfurt". */
    fun getFlagResIdForServerName(name: String) = flags[name.take(2).uppercase()] ?: R.drawable.flag_unknown

    fun byteToHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    fun hexToByte(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
