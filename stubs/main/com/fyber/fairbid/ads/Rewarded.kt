// Stand-in for the FairBid ad SDK (com.fyber): rewarded placements.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.ads.rewarded.RewardedListener

object Rewarded {
    private val ads = Placements<RewardedListener>(
        requestStarted = RewardedListener::onRequestStart,
        requestDone = { p, filled -> if (filled) onAvailable(p) else onUnavailable(p) },
        shown = { p, impression -> onShow(p, impression); onCompletion(p, FairBid.userRewarded); onHide(p) },
        showFailed = RewardedListener::onShowFailure,
    )

    fun setRewardedListener(listener: RewardedListener) { ads.listener = listener }
    fun request(placementId: String) = ads.request(placementId)
    fun isAvailable(placementId: String): Boolean = ads.isAvailable(placementId)
    /**
     * onShow, onCompletion and onHide fire at once here, while FairBid waits for playback and
     * closing.
     */
    fun show(placementId: String, activity: Activity) = ads.show(placementId)
    fun disableAutoRequesting(placementId: String) = ads.disableAutoRequesting(placementId)
    internal fun reset() = ads.reset()
    fun getImpressionData(placementId: String): ImpressionData = ads.impressionData()
}
