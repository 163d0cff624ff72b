// Stand-in for the BidMachine ad SDK (io.bidmachine): setup calls are only recorded; `fill` and `showFails` are the test knobs.
package io.bidmachine

import android.content.Context

object BidMachine {
    /** Test knob: whether ad loads fill. */
    @JvmStatic var fill = true

    /** Test knob: whether shows fail, as with an ad that can't render. */
    @JvmStatic var showFails = false

    private var loggingEnabled = false
    private var sellerId: String? = null
    private var testMode = false

    fun setLoggingEnabled(enabled: Boolean) { loggingEnabled = enabled }
    fun initialize(context: Context, sellerId: String) { this.sellerId = sellerId }
    fun setTestMode(testMode: Boolean) { this.testMode = testMode }
}
