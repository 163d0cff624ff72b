// Stand-in for the BidMachine ad SDK (io.bidmachine): rewarded ad callbacks.
package io.bidmachine.rewarded

import io.bidmachine.utils.BMError

interface RewardedListener {
    fun onAdLoaded(ad: RewardedAd)
    fun onAdLoadFailed(ad: RewardedAd, error: BMError)
    fun onAdExpired(ad: RewardedAd)
    fun onAdShowFailed(ad: RewardedAd, error: BMError)
    fun onAdImpression(ad: RewardedAd)
    fun onAdClicked(ad: RewardedAd)
    fun onAdRewarded(ad: RewardedAd)
    fun onAdClosed(ad: RewardedAd, finished: Boolean)
}
