// Stand-in for the FairBid ad SDK (com.fyber): setup calls are only recorded; the companion holds the test knobs.
package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded

import android.app.Activity

class FairBid private constructor(private val appId: String) {
    private var autoRequesting = true
    private var started = false

    fun disableAutoRequesting(): FairBid = apply { autoRequesting = false }

    fun start(activity: Activity) {
        started = true
    }

    companion object {
        /** Test knob: whether ad requests fill. */
        @JvmStatic var fill = true

        /** Test knob: the per-impression payout reported in ImpressionData. */
        @JvmStatic var netPayout = 0.0

        /** Test knob: what rewarded ads report in onCompletion. */
        @JvmStatic var userRewarded = true

        /** Test knob: whether shows fail, as with an ad that can't render. */
        @JvmStatic var showFails = false

        /** Test knob: as a new app process, the knobs at their defaults and no ad loaded. */
        @JvmStatic
        fun reset() {
            fill = true
            netPayout = 0.0
            userRewarded = true
            showFails = false
            Interstitial.reset()
            Rewarded.reset()
        }

        @JvmStatic
        fun configureForAppId(appId: String): FairBid = FairBid(appId)
    }
}
