// Stand-in for the FairBid ad SDK (com.fyber): interstitial placements.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.fairbid.ads.interstitial.InterstitialListener

object Interstitial {
    private val ads = Placements<InterstitialListener>(
        requestStarted = InterstitialListener::onRequestStart,
        requestDone = { p, filled -> if (filled) onAvailable(p) else onUnavailable(p) },
        shown = { p, impression -> onShow(p, impression); onHide(p) },
        showFailed = InterstitialListener::onShowFailure,
    )

    fun setInterstitialListener(listener: InterstitialListener) { ads.listener = listener }
    fun request(placementId: String) = ads.request(placementId)
    fun isAvailable(placementId: String): Boolean = ads.isAvailable(placementId)
    /**
     * onHide follows onShow at once here, while FairBid waits for the user to close the ad.
     */
    fun show(placementId: String, activity: Activity) = ads.show(placementId)
    fun disableAutoRequesting(placementId: String) = ads.disableAutoRequesting(placementId)
    internal fun reset() = ads.reset()
    fun getImpressionData(placementId: String): ImpressionData = ads.impressionData()
}
