// Stand-in for the BidMachine ad SDK (io.bidmachine): price floors of a request.
package io.bidmachine

class PriceFloorParams {
    private val floors = mutableListOf<Double>()

    /** The largest floor added, or null without one. */
    internal val highest: Double? get() = floors.maxOrNull()

    fun addPriceFloor(price: Double): PriceFloorParams = apply { floors += price }
}
