// Stand-in for Android's own part as the app's host, played here under Robolectric: it launches the
// manifest's launcher activity, starts and stops the activities and services the app asks for,
// answers the system's VPN consent dialog, and lets time pass for the main thread and the app's
// own threads together. It taps nothing for the user.
package app.brareto.vpn.host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService

class AndroidHost(var vpnConsent: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()!!
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /** Intents for other apps (the store page, the system's VPN consent) that the app sent. */
    val outside = mutableListOf<Intent>()

    init {
        ShadowVpnService.reset() // no VPN consent given yet
        // Frames come with the clock, as on a device, instead of each frame moving the clock on.
        ShadowChoreographer.setPaused(true)
    }

    /** The activity on top. */
    val activity: Activity get() = activities.last().get()

    fun <T : Service> service(type: Class<T>): T? = services[type.name]?.get()?.let(type::cast)

    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity {
        start(intent)
        settle()
        return activity
    }

    /** Lets [ms] milliseconds pass, in real time for the app's threads and on the main looper. */
    fun run(ms: Long) {
        repeat((ms / STEP).toInt()) {
            Thread.sleep(STEP)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            settle()
        }
    }

    /** Runs until [done] holds, at most [ms] milliseconds; returns whether it held. */
    fun runUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) {
            run(STEP)
            left -= STEP
        }
        return done()
    }

    /** Does what Android does with what the app asked for, until nothing more is asked. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var acted = false
            for (controller in activities.toList()) {
                val request = shadowOf(controller.get()).nextStartedActivityForResult ?: continue
                acted = true
                // The system's VPN consent dialog: the intent VpnService.prepare gave.
                if (request.intent.component == null && request.intent.action == null) {
                    answerVpnConsent(controller.get(), request.intent)
                }
            }
            shadowOf(app).nextStartedActivity?.let { start(it); acted = true }
            shadowOf(app).nextStartedService?.let { startService(it); acted = true }
            shadowOf(app).nextStoppedService?.let { destroyService(it.component!!.className); acted = true }
            services.filter { shadowOf(it.value.get()).isStoppedBySelf }.keys.forEach { destroyService(it); acted = true }
            for (controller in activities.filter { it.get().isFinishing }) {
                activities.remove(controller)
                controller.pause().stop().destroy()
                if (activities.isNotEmpty() && controller.get() == activities.last().get()) continue
                activities.lastOrNull()?.restart()?.resume()
                acted = true
            }
        } while (acted)
    }

    private fun answerVpnConsent(activity: Activity, intent: Intent) {
        if (vpnConsent) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(intent, if (vpnConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun start(intent: Intent) {
        val component = intent.component
        if (component == null || component.packageName != app.packageName) {
            outside += intent
            return
        }
        val type = Class.forName(component.className)
        if (Service::class.java.isAssignableFrom(type)) return startService(intent)
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) activities.forEach { it.get().finish() }
        activities.lastOrNull()?.takeUnless { it.get().isFinishing }?.pause()?.stop()
        activities += Robolectric.buildActivity(type.asSubclass(Activity::class.java), intent).setup()
    }

    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun destroyService(name: String) {
        services.remove(name)?.destroy()
    }

    /** Switches the device off: every activity and service is destroyed. */
    fun shutdown() {
        activities.forEach { it.get().finish() }
        services.keys.toList().forEach(::destroyService)
        settle()
    }

    /** The texts the screen on top shows, in layout order. */
    fun screenText(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Draws the screen on top into a PNG file. */
    fun screenshot(file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        const val STEP = 50L
    }
}
