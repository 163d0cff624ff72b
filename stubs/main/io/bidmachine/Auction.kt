// Stand-in for the BidMachine ad SDK (io.bidmachine): request and ad logic shared by the interstitial and rewarded formats.
package io.bidmachine

import android.os.Handler
import android.os.Looper
import io.bidmachine.utils.BMError

/** What an ad request carries: its placement, its price floors and, once finished, the auction result. */
internal class Auction(private val placementId: String?, private val floors: PriceFloorParams?) {
    @Volatile var result: AuctionResult? = null
        private set
    private var mediationWon: Boolean? = null

    fun finish() {
        result = AuctionResult(floors?.highest ?: DEFAULT_PRICE)
    }

    fun notifyMediation(won: Boolean) { mediationWon = won }

    private companion object {
        const val DEFAULT_PRICE = 1.0
    }
}

/** Collects the builder settings shared by both request formats. */
internal class AuctionSpec {
    var placementId: String? = null
    var floors: PriceFloorParams? = null

    fun build() = Auction(placementId, floors)
}

/**
 * Load and show logic of one ad [ad] of format A with listener L. Callbacks run on the main
 * thread; the format supplies how a load, a failure and a finished show reach its listener.
 */
internal class AdCore<A : Any, L : Any>(
    private val ad: A,
    private val loaded: L.(A) -> Unit,
    private val loadFailed: L.(A, BMError) -> Unit,
    private val showFailed: L.(A, BMError) -> Unit,
    private val shown: L.(A) -> Unit,
) {
    @Volatile var listener: L? = null
    @Volatile var canShow = false
        private set
    @Volatile private var destroyed = false

    fun load(auction: Auction) = onMain {
        if (destroyed) return@onMain
        if (BidMachine.fill) {
            auction.finish()
            canShow = true
            listener?.loaded(ad)
        } else {
            listener?.loadFailed(ad, BMError("No fill"))
        }
    }

    fun show() {
        if (canShow && !BidMachine.showFails) {
            canShow = false
            onMain { listener?.shown(ad) }
        } else {
            onMain { listener?.showFailed(ad, BMError("Ad is not loaded")) }
        }
    }

    fun destroy() {
        destroyed = true
        canShow = false
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
