// Stand-in for the BidMachine ad SDK (io.bidmachine): interstitial ad callbacks.
package io.bidmachine.interstitial

import io.bidmachine.utils.BMError

interface InterstitialListener {
    fun onAdLoaded(ad: InterstitialAd)
    fun onAdLoadFailed(ad: InterstitialAd, error: BMError)
    fun onAdExpired(ad: InterstitialAd)
    fun onAdShowFailed(ad: InterstitialAd, error: BMError)
    fun onAdImpression(ad: InterstitialAd)
    fun onAdClicked(ad: InterstitialAd)
    fun onAdClosed(ad: InterstitialAd, finished: Boolean)
}
