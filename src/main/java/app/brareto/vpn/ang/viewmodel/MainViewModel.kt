/*
 * Tracks whether the VPN runs and picks a server. isRunning follows the service's state broadcasts
 * once startListenBroadcast has registered the receiver and queried the service; onCleared
 * unregisters it. serverList is a cached copy of the stored servers. testAllRealPing times a TCP
 * connect to each cached server in parallel, stores the fastest as selected and posts its index.
 */
package app.brareto.vpn.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.brareto.vpn.ang.service.V2RayServiceManager
import app.brareto.vpn.ang.util.AngConfigManager
import app.brareto.vpn.ang.util.MmkvManager
import app.brareto.vpn.me.app.SMM
import com.tencent.mmkv.MMKV
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val myStorage by lazy { MMKV.mmkvWithID(SMM.ID_MY, MMKV.MULTI_PROCESS_MODE) }
    val isRunning = MutableLiveData<Boolean>()
    /** Index of the fastest server after testAllRealPing, or -1 when none answered. */
    val selectServerAction = MutableLiveData<Int>()
    var subscriptionId = ""
    /**
     * Read once at construction; appendCustomConfigServer doesn't refresh it, so call
     * reloadServerList before testing new servers.
     */
    private var serverList = MmkvManager.decodeServerList()
    private var isBestServerSelected = false

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra(V2RayServiceManager.KEY_MESSAGE, 0)) {
                V2RayServiceManager.MSG_STATE_RUNNING -> isRunning.value = true
                V2RayServiceManager.MSG_STATE_STOPPED -> isRunning.value = false
            }
        }
    }

    /** Starts as not running, then asks the service, which answers only while it runs. */
    fun startListenBroadcast() {
        isRunning.value = false
        // Registered before the query goes out, so the service's reply can't arrive unheard.
        ContextCompat.registerReceiver(
            getApplication(), stateReceiver, IntentFilter(V2RayServiceManager.ACTION_UI),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        V2RayServiceManager.sendMessage(getApplication(), V2RayServiceManager.ACTION_SERVICE, V2RayServiceManager.MSG_QUERY_STATE)
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(stateReceiver)
        super.onCleared()
    }

    fun reloadServerList() {
        serverList = MmkvManager.decodeServerList()
    }

    fun appendCustomConfigServer(server: String) {
        AngConfigManager.importBatchConfig(server, subscriptionId, true)
    }

    fun setBestServerSelected(selected: Boolean) {
        isBestServerSelected = selected
    }

    /**
     * Connects over TCP to every server at once and keeps the fastest as the selected server.
     */
    fun testAllRealPing() {
        // A snapshot, so the posted index refers to this list even if serverList is reloaded
        // during the test.
        val servers = serverList
        viewModelScope.launch(Dispatchers.IO) {
            val delays = servers.map { async { tcping(it.address, it.port) } }.awaitAll()
            // Skips failed servers (-1) and takes the smallest delay, the first one on ties:
            // delays [-1, 120, 45] give index 2.
            val best = servers.indices.filter { delays[it] >= 0 }.minByOrNull { delays[it] }
            if (best != null) {
                MmkvManager.setSelectedServer(servers[best].guid)
                myStorage.encode(SMM.LAST_SERVER_NAME, servers[best].name)
            }
            // postValue because this runs on an IO thread; -1 also comes out for an empty list.
            selectServerAction.postValue(best ?: -1)
        }
    }

    /** Milliseconds to connect, or -1 when the server doesn't answer. */
    private fun tcping(address: String, port: Int): Long = try {
        val start = System.nanoTime()
        // InetSocketAddress resolves the name here, so lookup time counts in the delay, and a
        // failed lookup or a connect past 3000 ms gives -1. An elapsed 45_300_000 ns reads as 45
        // ms.
        Socket().use { it.connect(InetSocketAddress(address, port), 3000) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1
    }
}
