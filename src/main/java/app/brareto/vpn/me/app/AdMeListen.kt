/*
 * Callbacks for ad events: load, show, close with a reward flag, impression, click, a countdown
 * tick and no-fill.
 */
package app.brareto.vpn.me.app

interface AdMeListen {
    fun onBMAdLoadFailed()
    fun onBMAdShowFailed()
    fun onBMAdLoaded()
    fun onBMAdClosed(adMeType:String, userRewarded: Boolean)
    fun onBMAdImpression()

    fun onDFBLoadResponse(adMeType:String)
    fun onDFBShowFail()
    fun onDFBShow()
    fun onDFBClose(adMeType:String, userRewarded: Boolean)
    fun onDFBClick()

    fun onTick(count: Int)
    fun onNoFill(adMeType:String)
}
