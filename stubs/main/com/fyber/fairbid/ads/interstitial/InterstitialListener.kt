// Stand-in for the FairBid ad SDK (com.fyber): interstitial callbacks.
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

interface InterstitialListener {
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onClick(placementId: String)
    fun onHide(placementId: String)
    fun onAvailable(placementId: String)
    fun onUnavailable(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
}
