// Stand-in for the BidMachine ad SDK (io.bidmachine): the outcome of a finished auction.
package io.bidmachine

class AuctionResult(val price: Double)
