/*
 * Robolectric tests of the ad flows around connecting, disconnecting and boosting. Each test
 * serves a config with one live server "DE Frankfurt" and opens the screen through openMain. It
 * then clicks through, advances time with host.run and host.runUntil, and checks the binding's
 * views, the VPN service, stored flags and toasts. Per-test fields on FairBid and BidMachine, such
 * as fill, showFails and userRewarded, shape what the ad networks do.
 */
package app.brareto.vpn

import android.view.View
import app.brareto.vpn.ang.service.V2RayVpnService
import app.brareto.vpn.me.ac.AM
import com.fyber.FairBid
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import io.bidmachine.BidMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AdsTest : AppTestBase() {
    private fun openWithAds(vararg fields: Pair<String, String>): AM {
        // "status" on and "show_time" 4 are always sent; extra fields such as the BidMachine
        // settings follow them.
        serveConfig(listOf(liveServer("DE Frankfurt")), "status" to "on", "show_time" to "4", *fields)
        return openMain()
    }

    /** Runs until the ad sheet offers its button, checks its text and taps it. */
    private fun tapSheetButton(am: AM, text: Int) {
        // Waits up to 15 s of run time, past the sheet's countdown.
        assertTrue(host.runUntil(15_000) { am.binding.buttonConnect.visibility == View.VISIBLE })
        assertEquals(am.getString(text), am.binding.buttonConnect.text)
        am.binding.buttonConnect.performClick()
        host.run(300)
    }

    /** Opens AM with ads on, connects and taps through the "con" sheet. */
    private fun connectThroughTheAd(vararg fields: Pair<String, String>): AM {
        val am = openWithAds(*fields)
        connect(am)
        tapSheetButton(am, R.string.click_to_connect)
        return am
    }

    private fun assertConnected(am: AM, status: Int) {
        // The wait's result is ignored; the assertions below report which part of the connected
        // state never came.
        host.runUntil(3000) { am.binding.cardAd.visibility == View.GONE && am.binding.btnConnect.isEnabled }
        assertEquals(am.getString(status), am.binding.textConnection.text)
        assertEquals(View.GONE, am.binding.cardAd.visibility)
        assertTrue(am.binding.btnConnect.isEnabled)
    }

    @Test
    fun connectWithAdsOnCountsDownShowsTheAdThenTheConnectedScreen() {
        val am = openWithAds()
        connect(am)
        assertTrue(host.runUntil { am.binding.cardAd.visibility == View.VISIBLE })
        assertEquals(am.getString(R.string.disrupt_the_vpn_connection), am.binding.textConnectionSheet.text)
        assertFalse(am.binding.btnConnect.isEnabled)
        assertTrue(host.runUntil(15_000) { am.binding.buttonConnect.visibility == View.VISIBLE })
        // The FairBid interstitial is still unshown when the button appears; after the tap it is
        // no longer available.
        assertTrue(Interstitial.isAvailable("connect_placement"))
        tapSheetButton(am, R.string.click_to_connect)
        assertFalse(Interstitial.isAvailable("connect_placement"))
        assertConnected(am, R.string.connected_to_slow_server)
    }

    @Test
    fun withBidMachineTheHigherPerThousandPriceIsShown() {
        // 0.002 per impression is 2.0 per thousand. With no floor set, the FairBid interstitial is
        // the one shown, so it is gone afterwards.
        FairBid.netPayout = 0.002
        val am = connectThroughTheAd("BM_status" to "on")
        assertFalse(Interstitial.isAvailable("connect_placement"))
        assertConnected(am, R.string.connected_to_slow_server)
    }

    @Test
    fun bidMachineWinsWithAHigherPriceFloor() {
        FairBid.netPayout = 0.002
        // Read per thousand, the 2.0 FairBid price is under the 3.0 floor, so BidMachine's ad is
        // shown and the FairBid interstitial stays available.
        val am = connectThroughTheAd("BM_status" to "on", "BM_ecpm_status" to "on", "BM_ecpm_floor" to "3.0")
        assertTrue(Interstitial.isAvailable("connect_placement"))
        assertConnected(am, R.string.connected_to_slow_server)
    }

    @Test
    fun noAdFromEitherNetworkStillConnects() {
        // Both networks are set to give no ad; the sheet button must still appear within the 15 s
        // wait.
        FairBid.fill = false
        BidMachine.fill = false
        val am = connectThroughTheAd("BM_status" to "on")
        assertConnected(am, R.string.connected_to_slow_server)
    }

    @Test
    fun anAdThatFailsToShowStillConnects() {
        // The ad is available but fails when shown; connecting must still go on after the tap.
        FairBid.showFails = true
        val am = connectThroughTheAd()
        assertConnected(am, R.string.connected_to_slow_server)
    }

    @Test
    fun aBidMachineAdThatFailsToShowStillConnects() {
        BidMachine.showFails = true
        val am = connectThroughTheAd("BM_status" to "on", "BM_ecpm_status" to "on", "BM_ecpm_floor" to "3.0")
        assertConnected(am, R.string.connected_to_slow_server)
    }

    @Test
    fun disconnectWithAdsOnStopsTheServiceTwoSecondsAfterTheAd() {
        // No "status" field here. Ads are switched on only after connecting, by setting MAIN_STS,
        // which Uti.isAdsRun("main") reads, so the connect itself runs without an ad.
        serveConfig(listOf(liveServer("DE Frankfurt")), "show_time" to "4")
        val am = openMain()
        connect(am)
        storage.encode("MAIN_STS", "on")
        am.binding.btnConnect.performClick()
        clickDialog()
        tapSheetButton(am, R.string.click_to_disconnect)
        // At 1500 ms after the tap the service still reports running; by 2500 ms it is gone and
        // the screen shows notConnected.
        host.run(1500)
        assertTrue(am.mainViewModel.isRunning.value!!)
        host.run(1000)
        assertNull(host.service(V2RayVpnService::class.java))
        assertEquals(am.getString(R.string.notConnected), am.binding.textConnection.text)
    }

    @Test
    fun boostWithAdsOffGivesAVipServerAfterTwoAndAHalfSeconds() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        connect(am)
        am.binding.btnBoostConnection.performClick()
        // The slow server still shows at 2000 ms and the VIP server by 2600 ms. The name then gets
        // " (VIP)" appended and IS_LAST_CONNECTION_IS_VIP is stored.
        host.run(2000)
        assertEquals(am.getString(R.string.connected_to_slow_server), am.binding.textConnection.text)
        host.run(600)
        assertConnected(am, R.string.connected_to_a_vip_server)
        assertEquals("DE Frankfurt (VIP)", am.binding.textServerLocationName.text)
        assertTrue(storage.decodeBool("IS_LAST_CONNECTION_IS_VIP", false))
    }

    private fun boostWithAds(): AM {
        serveConfig(listOf(liveServer("DE Frankfurt")), "show_time" to "4")
        val am = openMain()
        connect(am)
        // As in the disconnect test, ads start only after the plain connect, so only the boost
        // meets the ad.
        storage.encode("MAIN_STS", "on")
        am.binding.btnBoostConnection.performClick()
        return am
    }

    @Test
    fun boostWithAdsOnGivesVipWhenTheVideoIsWatchedAndBackWaitsMeanwhile() {
        val am = boostWithAds()
        assertTrue(host.runUntil { am.binding.cardAd.visibility == View.VISIBLE })
        // Back during the boost ad only shows a wait toast and leaves the screen open; once VIP is
        // reached, back finishes it.
        am.onBackPressedDispatcher.onBackPressed()
        assertEquals(
            am.getString(R.string.please_wait_a_moment_the_vpn_is, am.getString(R.string.wait_finding_dedicated_server)),
            ShadowToast.getTextOfLatestToast()
        )
        assertFalse(am.isFinishing)
        tapSheetButton(am, R.string.click_to_connect_vip)
        assertFalse(Rewarded.isAvailable("reward_placement"))
        assertConnected(am, R.string.connected_to_a_vip_server)
        am.onBackPressedDispatcher.onBackPressed()
        assertTrue(am.isFinishing)
    }

    @Test
    fun boostVideoNotWatchedToTheEndKeepsTheSlowServerAndHidesBoost() {
        FairBid.userRewarded = false
        val am = boostWithAds()
        // The boost sheet's button reads click_to_connect_vip rather than click_to_connect.
        tapSheetButton(am, R.string.click_to_connect_vip)
        assertConnected(am, R.string.connected_to_slow_server)
        // A toast asks for the whole video when the reward is withheld.
        assertEquals(am.getString(R.string.please_watch_the_video_till_the_end), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, am.binding.cardBoostConnection.visibility)
    }

    @Test
    fun boostWithNoAdGivesVip() {
        // Unlike a skipped video, a missing ad doesn't cost the VIP server.
        FairBid.fill = false
        val am = boostWithAds()
        tapSheetButton(am, R.string.click_to_connect_vip)
        assertConnected(am, R.string.connected_to_a_vip_server)
    }
}
