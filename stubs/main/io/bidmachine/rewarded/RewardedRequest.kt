// Stand-in for the BidMachine ad SDK (io.bidmachine): a rewarded ad request.
package io.bidmachine.rewarded

import io.bidmachine.Auction
import io.bidmachine.AuctionResult
import io.bidmachine.AuctionSpec
import io.bidmachine.PriceFloorParams

class RewardedRequest private constructor(internal val auction: Auction) {
    /**
     * The price here is the highest floor, else 1.0, rather than a bid won in a BidMachine
     * auction.
     */
    val auctionResult: AuctionResult? get() = auction.result

    fun notifyMediationWin() = auction.notifyMediation(won = true)
    fun notifyMediationLoss() = auction.notifyMediation(won = false)

    class Builder {
        private val spec = AuctionSpec()

        fun setPlacementId(id: String): Builder = apply { spec.placementId = id }
        fun setPriceFloorParams(p: PriceFloorParams): Builder = apply { spec.floors = p }
        fun build(): RewardedRequest = RewardedRequest(spec.build())
    }
}
