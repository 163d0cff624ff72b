/*
 * Drives the main screen AM through connect, disconnect, restart and import against loopback
 * servers, then checks the stored MMKV keys, the running services and the views' text. Each test
 * calls serveConfig first, so the API url it stores is in place when openMain starts the app. It
 * then acts by tapping views and lets time pass with host.run or host.runUntil. Both advance the
 * main looper and real time together, so the app's own threads can ping the servers and work with
 * the sockets.
 */
package app.brareto.vpn

import android.content.DialogInterface
import android.view.View
import app.brareto.vpn.ang.service.V2RayVpnService
import app.brareto.vpn.ang.util.MmkvManager
import app.brareto.vpn.me.app.TimerV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectTest : AppTestBase() {
    @Test
    fun connectWithAdsOffPingsAndConnectsToTheFastestServer() {
        // The three links cover each ping outcome: the dead port refuses at once, the live one
        // accepts at once, and the slow one's full backlog holds a connect for about a second. The
        // dead server is listed first, yet DE Frankfurt is expected, so the choice rests on the
        // answers, not on list order.
        serveConfig(listOf(deadServer("NL Down"), liveServer("DE Frankfurt"), slowServer("US Slow")))
        val am = openMain()
        connect(am)
        // 2100 ms is 42 steps of 50 ms, enough for the connection timer to move off 00:00:00 and
        // for the status views to update.
        host.run(2100)
        assertEquals("DE Frankfurt", storage.decodeString("LAST_SERVER_NAME"))
        assertEquals("DE Frankfurt", MmkvManager.getSelectedServer()!!.name)
        assertNotNull(host.service(V2RayVpnService::class.java))
        assertNotNull(host.service(TimerV::class.java))
        assertEquals(am.getString(R.string.connected_to_slow_server), am.binding.textConnection.text)
        assertEquals("DE Frankfurt", am.binding.textServerLocationName.text)
        assertEquals(R.drawable.flag_de, shadowOf(am.binding.serverFlag.drawable).createdFromResId)
        assertNotEquals("00:00:00", am.binding.textConnectionTime.text)
        assertEquals(View.VISIBLE, am.binding.cardBoostConnection.visibility)
    }

    @Test
    fun noAnsweringServerShowsBusyAndStaysDisconnected() {
        serveConfig(listOf(deadServer("NL Down"), deadServer("DE Down")))
        val am = openMain()
        // Tapped directly instead of through connect(), whose check would fail because isRunning
        // never becomes true here.
        am.binding.btnConnect.performClick()
        assertTrue(host.runUntil { latestDialog()?.isShowing == true })
        assertEquals(am.getString(R.string.notConnected), am.binding.textConnection.text)
        assertNull(host.service(V2RayVpnService::class.java))
        assertTrue(am.binding.btnConnect.isEnabled)
    }

    @Test
    fun deniedVpnConsentReturnsToNotConnected() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        // Set after launch; answerVpnConsent reads it when the consent intent appears, leaves the
        // prepare result unset and returns RESULT_CANCELED.
        host.vpnConsent = false
        am.binding.btnConnect.performClick()
        // A fixed 1500 ms instead of runUntil, because the expected state equals the starting
        // state, so a runUntil would return at once.
        host.run(1500)
        assertEquals(am.getString(R.string.notConnected), am.binding.textConnection.text)
        assertEquals(am.getString(R.string.connect), am.binding.btnConnect.text)
        assertNull(host.service(V2RayVpnService::class.java))
    }

    @Test
    fun serversAreFetchedAgainOnlyWhenTheLastFetchIsOverFiveMinutesOld() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        // Replaces the served file and the API url after launch, so NL Amsterdam shows up only if
        // a connect fetches again.
        serveConfig(listOf(liveServer("NL Amsterdam")))
        connect(am)
        assertEquals("DE Frankfurt", storage.decodeString("LAST_SERVER_NAME"))
        disconnect(am)
        // Backdates the last fetch by 5 * 60 * 1000 + 1000 = 301000 ms, one second past five
        // minutes, so the next connect fetches the NL config.
        storage.encode("LAST_SERVER_UPDATE", System.currentTimeMillis() - 5 * 60 * 1000 - 1000)
        connect(am)
        assertEquals("NL Amsterdam", storage.decodeString("LAST_SERVER_NAME"))
    }

    @Test
    fun disconnectWithAdsOffAsksThenStopsTheService() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        connect(am)
        am.binding.btnConnect.performClick()
        // Tapping connect while connected asks first; the negative button declines, so the service
        // must still be there.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertNotNull(host.service(V2RayVpnService::class.java))
        disconnect(am)
        assertNull(host.service(V2RayVpnService::class.java))
        assertNull(host.service(TimerV::class.java))
        assertEquals(am.getString(R.string.notConnected), am.binding.textConnection.text)
    }

    @Test
    fun importTakesLinesOrBase64AndUrlsAppendTheirServers() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        // The vmess body is Base64 of a JSON object; NO_WRAP keeps it on one line so splitting the
        // batch on newlines leaves it whole.
        val vmess = "vmess://" + android.util.Base64.encodeToString(
            """{"ps":"US New York","add":"127.0.0.1","port":"10803"}""".toByteArray(), android.util.Base64.NO_WRAP
        )
        // Three lines: the line that isn't a link adds nothing, which is why the list ends with
        // five servers.
        am.importBatchConfig("$vmess\nnot a link\nss://YWVzOnB3@127.0.0.1:10804#FR%20Paris")
        // The whole batch is Base64 here, URL-safe without padding, so import must decode it
        // before splitting it into links.
        val base64 = android.util.Base64.encodeToString("vless://id@127.0.0.1:10805#GB%20London".toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING)
        am.importBatchConfig(base64)
        assertFalse(am.importConfigCustomUrl("not a url"))
        java.io.File(folder.root, "extra.txt").writeText("trojan://pw@127.0.0.1:10806#NL%20Extra")
        // Serving an empty config starts a new ConfigServer on the same folder, where urlOf gives
        // extra.txt's address.
        assertTrue(am.importConfigCustomUrl(serveConfig(emptyList()).urlOf("extra.txt")))
        // The URL import returns before its servers are stored, so the test waits for five
        // entries.
        host.runUntil { MmkvManager.decodeServerList().size == 5 }
        // Entries keep insertion order: the fetched server, the two valid batch lines in order,
        // the Base64 batch, then the URL's server.
        assertEquals(
            listOf("DE Frankfurt", "US New York", "FR Paris", "GB London", "NL Extra"),
            MmkvManager.decodeServerList().map { it.name }
        )
        // Index 1 is the vmess server, whose port came as the string "10803".
        assertEquals(10803, MmkvManager.decodeServerList()[1].port)
    }

    @Test
    fun restartStopsAndStartsTheVpn() {
        serveConfig(listOf(liveServer("DE Frankfurt")))
        val am = openMain()
        connect(am)
        // Kept so the restart can be told apart from a service that merely kept running.
        val before = host.service(V2RayVpnService::class.java)
        am.restartV2Ray()
        // A stop and a new start give a new controller under the same class name, hence a
        // different instance.
        assertTrue(host.runUntil { host.service(V2RayVpnService::class.java).let { it != null && it != before } })
        host.run(500)
        assertTrue(am.mainViewModel.isRunning.value!!)
    }
}
