/*
 * Tests main-screen behaviour beyond a plain connect: the time limit and its notification, the
 * rating and soft-update dialogs, the privacy menu, and debug toasts toggled by long presses. Each
 * test sets config fields through serveConfig's pairs, such as "time" and "update", or MMKV
 * counters before opening AM. It then inspects the latest dialog, the toasts, the notifications or
 * the intents kept in host.outside.
 */
package app.brareto.vpn

import android.app.NotificationManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import app.brareto.vpn.ang.service.V2RayVpnService
import app.brareto.vpn.me.ac.AM
import app.brareto.vpn.me.ac.AW
import app.brareto.vpn.me.app.Uti
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTestBase() {
    @Test
    fun timeLimitStopsTheVpnAndItsNotificationReopensMainWhichFetchesAgain() {
        // With "time" 0 the session ends right after it starts: the test waits for the
        // notification, then for the service to go.
        serveConfig(listOf(liveServer("DE Frankfurt")), "time" to "0")
        openMain().binding.btnConnect.performClick()
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        assertTrue(host.runUntil { notifications.getNotification(Uti.NOTIFICATION_ID) != null })
        assertTrue(host.runUntil { host.service(V2RayVpnService::class.java) == null })
        // A new config is served first, so the reopened AM must fetch again to end up on NL
        // Amsterdam.
        serveConfig(listOf(liveServer("NL Amsterdam")))
        // Launches the Intent saved inside the notification's PendingIntent, as a tap on it would;
        // that intent carries "from" = "NOT".
        host.launch(shadowOf(notifications.getNotification(Uti.NOTIFICATION_ID).contentIntent).savedIntent)
        val am = host.activity as AM
        assertEquals("NOT", am.intent.getStringExtra("from"))
        connect(am)
        assertEquals("NL Amsterdam", storage.decodeString("LAST_SERVER_NAME"))
        assertNull(notifications.getNotification(Uti.NOTIFICATION_ID))
    }

    @Test
    fun ratingOnEveryThirdRunShakesWithoutStarsAndStoresFourStars() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        // Splash adds one run per launch, so this launch counts as the third, the run the test
        // name ties to the rating dialog.
        storage.encode("RUN_COUNT", 2)
        connect(openMain())
        host.run(200)
        val dialog = latestDialog()!!
        val bar = dialog.findViewById<RatingBar>(R.id.ratingBar)!!
        // A tap with no stars set starts the bar's shake animation and leaves the dialog open.
        dialog.findViewById<View>(R.id.btnRate)!!.performClick()
        assertNotNull(bar.animation)
        assertTrue(dialog.isShowing)
        bar.rating = 4f
        // With four stars the tap stores RATED, dismisses the dialog and sends the store intent.
        // That intent has no component, so host.outside keeps it.
        dialog.findViewById<View>(R.id.btnRate)!!.performClick()
        host.settle()
        assertTrue(storage.decodeBool("RATED", false))
        assertFalse(dialog.isShowing)
        assertEquals("market://details?id=app.brareto.vpn", host.outside.last().data.toString())
    }

    @Test
    fun softUpdateShowsTheTimeLeftCountingDown() {
        // "on1" gives the soft update dialog; its message is formatted with the "time" value 30.
        serveConfig(listOf(liveServer("DE Frankfurt")), "update" to "on1", "time" to "30")
        val am = openMain()
        connect(am)
        host.run(2200)
        val dialog = latestDialog()!!
        assertEquals(am.getString(R.string.updateMessage, 30), dialog.findViewById<TextView>(R.id.textViewMessage)!!.text)
        val left = dialog.findViewById<TextView>(R.id.textViewTimer)!!.text.toString()
        // The seconds are left open because the countdown runs on real time; 2200 ms in, it has
        // gone below 00:30:00.
        assertTrue(left, left.matches(Regex("00:29:[0-5][0-9]")))
        dialog.findViewById<View>(R.id.btnUpdate)!!.performClick()
        host.settle()
        assertEquals("market://details?id=app.brareto.vpn", host.outside.last().data.toString())
        // Reconnecting while the dialog shows must not open a second one, as assertSame checks.
        am.restartV2Ray() // connected once more while the dialog shows
        host.run(2000)
        assertTrue(am.mainViewModel.isRunning.value!!)
        assertSame(dialog, latestDialog())
    }

    @Test
    fun privacyMenuWaitsForTheConnectThenShowsLinksToThePolicyPage() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        am.binding.btnConnect.performClick()
        am.binding.toolbar.menu.performIdentifierAction(R.id.policy, 0)
        // A tap while the connect is still in progress opens no dialog; the second tap, after
        // isRunning is true and 200 ms have passed, does.
        assertNull(latestDialog())
        host.runUntil { am.mainViewModel.isRunning.value == true }
        host.run(200)
        am.binding.toolbar.menu.performIdentifierAction(R.id.policy, 0)
        val text = latestDialog()!!.findViewById<TextView>(R.id.textMoreInfo)!!
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).first().onClick(text)
        // Clicking the first link span of the dialog text opens AW on top.
        host.settle()
        assertTrue(host.activity is AW)
    }

    @Test
    fun threeLongPressesToggleTheDebugToasts() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        // Toasts from Uti.show stay hidden by default; three long presses on the status text
        // toggle them and toast the new state.
        Uti.show("hidden")
        assertNull(ShadowToast.getTextOfLatestToast())
        repeat(3) { am.binding.textConnection.performLongClick() }
        assertEquals("enabled.", ShadowToast.getTextOfLatestToast())
        Uti.show("shown")
        assertEquals("shown", ShadowToast.getTextOfLatestToast())
        repeat(3) { am.binding.textConnection.performLongClick() }
        assertEquals("disabled.", ShadowToast.getTextOfLatestToast())
        Uti.show("hidden again")
        // While toasts are off, the latest toast is still the "disabled." one.
        assertEquals("disabled.", ShadowToast.getTextOfLatestToast())
    }
}
