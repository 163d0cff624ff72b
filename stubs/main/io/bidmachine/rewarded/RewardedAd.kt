// Stand-in for the BidMachine ad SDK (io.bidmachine): a rewarded ad.
package io.bidmachine.rewarded

import android.content.Context
import io.bidmachine.AdCore

class RewardedAd(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val core = AdCore<RewardedAd, RewardedListener>(
        this,
        loaded = RewardedListener::onAdLoaded,
        loadFailed = RewardedListener::onAdLoadFailed,
        showFailed = RewardedListener::onAdShowFailed,
        shown = { onAdImpression(it); onAdRewarded(it); onAdClosed(it, true) },
    )

    fun setListener(listener: RewardedListener?) { core.listener = listener }
    fun load(request: RewardedRequest?) = core.load(requireNotNull(request).auction)
    fun canShow(): Boolean = core.canShow
    /**
     * Impression, reward and close fire at once here, without BidMachine's wait for playback.
     */
    fun show() = core.show()
    fun destroy() = core.destroy()
}
