// Stand-in for the BidMachine ad SDK (io.bidmachine): an ad error.
package io.bidmachine.utils

class BMError(val message: String)
