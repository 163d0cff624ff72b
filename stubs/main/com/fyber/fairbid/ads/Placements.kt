// Stand-in for the FairBid ad SDK (com.fyber): placement logic shared by Interstitial and Rewarded.
package com.fyber.fairbid.ads

import android.os.Handler
import android.os.Looper
import com.fyber.FairBid
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Loaded ads per placement plus the format's listener. Callbacks run on the main thread; the
 * format supplies how a request start, a request result and a finished show reach its listener.
 */
internal class Placements<L : Any>(
    private val requestStarted: L.(placementId: String, requestId: String) -> Unit,
    private val requestDone: L.(placementId: String, filled: Boolean) -> Unit,
    private val shown: L.(placementId: String, impression: ImpressionData) -> Unit,
    private val showFailed: L.(placementId: String, impression: ImpressionData) -> Unit,
) {
    @Volatile var listener: L? = null
    private val available: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val noAutoRequest: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun request(placementId: String) = onMain {
        requestStarted(placementId, UUID.randomUUID().toString())
        if (FairBid.fill) available += placementId
        requestDone(placementId, FairBid.fill)
    }

    fun isAvailable(placementId: String): Boolean = placementId in available

    fun show(placementId: String) {
        if (available.remove(placementId) && !FairBid.showFails) onMain { shown(placementId, impressionData()) }
        else onMain { showFailed(placementId, ImpressionData(0.0)) }
    }

    fun disableAutoRequesting(placementId: String) {
        noAutoRequest += placementId
    }

    fun reset() {
        listener = null
        available.clear()
        noAutoRequest.clear()
    }

    fun impressionData(): ImpressionData = ImpressionData(FairBid.netPayout)

    /** The listener is read when the callback runs, as the SDK keeps a single global one. */
    private fun onMain(block: L.() -> Unit) {
        Handler(Looper.getMainLooper()).post { listener?.block() }
    }
}
