/*
 * A started service that counts Uti.VPNTime*60 one-second ticks on a single-thread coroutine
 * dispatcher and broadcasts the elapsed milliseconds locally. Each start cancels any running count
 * first. A count that finishes uncancelled stops the VPN, shows a notification and stops the
 * service.
 */
package app.brareto.vpn.me.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.brareto.vpn.ang.util.Utils

import com.tencent.mmkv.MMKV

import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class TimerV : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    var intent: Intent = Intent("app.brareto.vpn.20230924")

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        setTimer()
        // START_STICKY lets the system recreate the killed service, and the count then restarts
        // from one.
        return START_STICKY
    }

    private fun cancelTimer(){
        // Cancels only the scope job's children, so the scope stays usable for the next launch.
        timerScope.coroutineContext[Job]?.cancelChildren()
    }

    override fun onDestroy() {
        cancelTimer()
        // Each service instance has its own timer thread, which ends with it.
        (timerScope.coroutineContext[ContinuationInterceptor] as ExecutorCoroutineDispatcher).close()
        super.onDestroy()
    }

    private val timerScope by lazy {
        CoroutineScope(Executors.newFixedThreadPool(1).asCoroutineDispatcher())
    }

    // Broadcasts the elapsed seconds once per second; when the allowed time runs out, stops the VPN
    private fun setTimer(){
        cancelTimer()
        val intent = Intent("app.brareto.vpn.20230924")
        timerScope.launch {
            (1..(Uti.VPNTime*60)).asSequence().asFlow()
                .onEach {
                    // The delay runs before each emission, so the first broadcast comes after one
                    // second with milli 1000. With VPNTime 2, the last one comes after 120 seconds
                    // and carries 120000.
                    delay(1000)
                }.onCompletion { cause ->
                    if (cause == null) {
                        Utils.stopVService(this@TimerV)
                        Uti.showNotification()
                        stopSelf()
                    }
                }
                .collect {
                    intent.putExtra("sts", "run")
                    intent.putExtra("milli", it.toLong()*1000)
                    LocalBroadcastManager.getInstance(this@TimerV).sendBroadcast(intent)
                }
        }
    }

    private val myStorage by lazy { MMKV.mmkvWithID(SMM.ID_MY, MMKV.MULTI_PROCESS_MODE) }
}
