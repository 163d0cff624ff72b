/*
 * Covers the first screens: the terms screen AP with its links to the policy page AW, and the
 * splash AI. The splash counts runs, stores the device id and the fetched config, handles fetch
 * errors and forced updates, and skips the fetch while the VPN runs. host.shutdown between
 * launches destroys every activity and service while MMKV keeps its values, so a later launch sees
 * what an earlier one stored.
 */
package app.brareto.vpn

import android.content.DialogInterface
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.brareto.vpn.me.ac.AI
import app.brareto.vpn.me.ac.AM
import app.brareto.vpn.me.ac.AP
import app.brareto.vpn.me.ac.AW
import app.brareto.vpn.me.app.Uti
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TermsAndSplashTest : AppTestBase() {
    @Test
    fun acceptStoresTheTermsAndALaterLaunchGoesStraightToSplash() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        // TERMS_ACCEPT isn't set, so the launcher lands on AP.
        val ap = host.launch() as AP
        ap.view<View>(R.id.btnAcceptRules).performClick()
        host.settle()
        assertTrue(storage.decodeBool("TERMS_ACCEPT", false))
        assertTrue(host.activity is AI)
        host.shutdown()
        // After shutdown, the stored flag sends the launch straight to AI.
        assertTrue(host.launch() is AI)
    }

    @Test
    fun closeAsksFirstThenCancelStaysAndQuitLeavesWithoutAccepting() {
        val ap = host.launch()
        ap.view<View>(R.id.btnClose).performClick()
        // As the asserts show, the positive button keeps AP open and the negative one quits it
        // without storing the terms flag.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(ap.isFinishing)
        ap.view<View>(R.id.btnClose).performClick()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(ap.isFinishing)
        assertFalse(storage.decodeBool("TERMS_ACCEPT", false))
    }

    @Test
    fun termsLinksOpenThePolicyPageWhoseNavigationFinishesIt() {
        val text = host.launch().view<TextView>(R.id.textMoreInfo)
        val links = (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java)
        // Both links must lead to the same policy page in AW.
        assertEquals(2, links.size)
        for (link in links) {
            link.onClick(text)
            host.settle()
            val aw = host.activity as AW
            assertEquals(Uti.privacyPolicyUrl, shadowOf(aw.view<WebView>(R.id.webView)).lastLoadedUrl)
            // The toolbar's navigation button is its ImageButton child; tapping it finishes AW,
            // and settle then destroys it.
            val toolbar = aw.view<Toolbar>(R.id.toolbar)
            assertEquals(aw.getString(R.string.privacyPolicy), toolbar.title)
            (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
            host.settle()
            assertTrue(aw.isDestroyed)
        }
    }

    @Test
    fun splashCountsTheRunKeepsTheFirstDeviceIdAndOpensMainWithTheFetchedConfig() {
        serveConfig(listOf(liveServer("DE Frankfurt")), "time" to "45")
        // Across two launches RUN_COUNT goes from unset to 2 while APP_RUN_COUNT goes from 3 to 4,
        // as asserted below.
        storage.encode("APP_RUN_COUNT", 3)
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val am = openMain()
        assertEquals("AI", am.intent.getStringExtra("from"))
        assertEquals("45", storage.decodeString("TIME"))
        assertTrue(storage.decodeString("SERVERS")!!.contains("#DE%20Frankfurt"))
        host.shutdown()
        // The device id changes between runs, yet DEV keeps the first one.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "device-2")
        openMain()
        assertEquals(2, storage.decodeInt("RUN_COUNT", 0))
        assertEquals(4, storage.decodeInt("APP_RUN_COUNT", 0))
        assertEquals("device-1", storage.decodeString("DEV"))
    }

    @Test
    fun fetchErrorShowsTryAgainWhichFetchesAgain() {
        // Reuses the closed port from deadServer behind an http scheme, so the splash fetch fails.
        val dead = deadServer("none").replace("trojan://pw@", "http://") + "/config5.php"
        storage.encode("API", dead)
        storage.encode("TERMS_ACCEPT", true)
        val ai = host.launch()
        val tryAgain = ai.view<View>(R.id.btnTryAgain)
        assertTrue(host.runUntil { tryAgain.visibility == View.VISIBLE })
        assertEquals(ai.getString(R.string.connection_error_try_again), ai.view<TextView>(R.id.textSts).text)
        // serveConfig overwrites API with a working url, so Try again gets through to AM.
        serveConfig(listOf(liveServer("DE Frankfurt")))
        tryAgain.performClick()
        assertTrue(host.runUntil { host.activity is AM })
    }

    @Test
    fun forcedUpdateShowsADialogThatOnlyOpensTheStorePage() {
        // "on2" gives the forced update; the store link uses the config's PackageName rather than
        // the app's own.
        serveConfig(listOf(liveServer("DE Frankfurt")), "update" to "on2", "PackageName" to "app.brareto.next")
        storage.encode("TERMS_ACCEPT", true)
        val ai = host.launch()
        assertTrue(host.runUntil { latestDialog()?.isShowing == true })
        val dialog = latestDialog()!!
        // Back must not dismiss the forced update dialog.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnUpdate)!!.performClick()
        host.settle()
        assertEquals("market://details?id=app.brareto.next", host.outside.last().data.toString())
        assertTrue(ai.isFinishing)
    }

    @Test
    fun aRunningVpnSkipsTheFetchAndMainRestoresTheVipConnection() {
        val server = serveConfig(listOf(liveServer("DE Frankfurt")))
        connect(openMain())
        // Closing the config server makes any fetch fail, so reaching AM shows that the fetch was
        // skipped for the running VPN.
        server.close()
        // The VIP flag makes AM show the VIP status text and the "(VIP)" name suffix.
        storage.encode("IS_LAST_CONNECTION_IS_VIP", true)
        host.launch()
        assertTrue(host.runUntil { host.activity is AM })
        val am = host.activity as AM
        host.run(500)
        assertTrue(storage.decodeBool("IS_DT_INIT_DONE", false))
        assertEquals(am.getString(R.string.connected_to_a_vip_server), am.binding.textConnection.text)
        assertEquals("DE Frankfurt (VIP)", am.binding.textServerLocationName.text)
    }
}
