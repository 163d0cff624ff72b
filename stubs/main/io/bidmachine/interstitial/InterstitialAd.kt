// Stand-in for the BidMachine ad SDK (io.bidmachine): an interstitial ad.
package io.bidmachine.interstitial

import android.content.Context
import io.bidmachine.AdCore

class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val core = AdCore<InterstitialAd, InterstitialListener>(
        this,
        loaded = InterstitialListener::onAdLoaded,
        loadFailed = InterstitialListener::onAdLoadFailed,
        showFailed = InterstitialListener::onAdShowFailed,
        shown = { onAdImpression(it); onAdClosed(it, true) },
    )

    fun setListener(listener: InterstitialListener?) { core.listener = listener }
    fun load(request: InterstitialRequest?) = core.load(requireNotNull(request).auction)
    fun canShow(): Boolean = core.canShow
    /**
     * Impression and close fire at once here, while BidMachine closes only when the user dismisses
     * the ad.
     */
    fun show() = core.show()
    fun destroy() = core.destroy()
}
