/*
 * Picks and shows one full-screen ad per request, from FairBid and, when enabled, from BidMachine.
 * initAdMe resets the per-request state and asks both networks for an ad. It also starts a
 * countdown that reports each second and then posts onDFBLoadResponse on the main thread.
 * showAdIfAvailable then compares the ads loaded in that window and shows the higher-priced one,
 * or reports no fill. The current ad type, the BidMachine ad and request objects and the
 * rewarded-completion flag live in this singleton and are read by the network listeners whenever
 * their callbacks fire.
 */
package app.brareto.vpn.me.app

import android.app.Activity
import android.os.CountDownTimer
import android.util.Log

import app.brareto.vpn.me.ac.AM
import app.brareto.vpn.me.app.Uti.adMeTime
import app.brareto.vpn.me.app.Uti.isBMEnabled
import app.brareto.vpn.me.app.Uti.isBMPriceFloorEnabled
import app.brareto.vpn.me.app.Uti.logMessage
import app.brareto.vpn.me.app.Uti.show
import app.brareto.vpn.me.ext.findUI

import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.tencent.mmkv.MMKV

import io.bidmachine.BidMachine
import io.bidmachine.PriceFloorParams
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

import java.util.concurrent.Executors

object AdMe {
    /**
     * Set by FairBid's rewarded onCompletion and passed on in onHide, which comes later. initAdMe
     * resets it so a reward from an earlier request does not carry over.
     */
    private var isUserWatchUntilEnd = false
    /**
     * A single-thread dispatcher so the countdown's one-second delays run off the main thread. It
     * is created on first use.
     */
    private val timerScope by lazy {
        CoroutineScope(
            Executors.newFixedThreadPool(1)
                .asCoroutineDispatcher()
        )
    }
    /**
     * Multi-process MMKV store for the app id, placement ids, BidMachine seller id, price floor
     * and the IS_DT_INIT_DONE flag that fastInit and initNetworks share.
     */
    private val myStorage: MMKV by lazy { MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE) }
    private var adMeTimer: CountDownTimer? = null
    private var isWaitingForAdMe: Boolean = false
    /**
     * "con" and "dis" select interstitial placements, and any other value falls back to the
     * rewarded placement in getNowPlacementId. Listeners read this when a callback fires, so a
     * newer initAdMe changes what earlier ads report.
     */
    var nowAdMeType: String = ""

    fun initAdMe(activity: AM, adMeType: String, adMeListen: AdMeListen) {
        nowAdMeType = adMeType
        isWaitingForAdMe = true
        isDFBAdMeLoaded = false
        isBMAdMeLoaded = false
        isUserWatchUntilEnd = false
        // On the first run the requests are posted 2500 ms later. initNetworks at the end of this
        // method runs synchronously before that post and starts the SDKs, so the requests go out
        // after the start calls. The countdown begins at once, so in this case about 2.5 s of it
        // pass with no request in flight.
        if (!myStorage.decodeBool("IS_DT_INIT_DONE")) {
            findUI.postDelayed({
                setDFBListener(adMeListen)
                requestDFB()
                if (isBMEnabled()) {
                    requestBM(activity, adMeListen)
                }
            }, 2500)
        } else {
            setDFBListener(adMeListen)
            requestDFB()
            if (isBMEnabled()) {
                requestBM(activity, adMeListen)
            }
        }
        setAdMeTimer(adMeListen)
        initNetworks(activity)
    }

    /**
     * Requests one FairBid ad for the current placement, then turns off auto-requesting for it, so
     * a new ad is fetched only when this runs again.
     */
    private fun requestDFB() {
        if (nowAdMeType == "reward") {
            Rewarded.request(getNowPlacementId("dfb"))
        } else Interstitial.request(getNowPlacementId("dfb"))

        if (nowAdMeType == "con") {
            Interstitial.disableAutoRequesting(getNowPlacementId("dfb"))
        } else if (nowAdMeType == "dis") {
            Interstitial.disableAutoRequesting(getNowPlacementId("dfb"))
        } else Rewarded.disableAutoRequesting(getNowPlacementId("dfb"))
    }

    /**
     * Starts FairBid and, if enabled, BidMachine once, guarded by the persisted IS_DT_INIT_DONE
     * flag. Whichever of this and initNetworks runs first does the setup, and the other skips it.
     * The flag is written before the SDK calls, so a start that throws is not retried on later
     * calls.
     */
    fun fastInit(activity: Activity) {
        if (!myStorage.decodeBool("IS_DT_INIT_DONE")) {
            myStorage.encode("IS_DT_INIT_DONE", true)
            logMessage("FairBid Start")
            // A missing APP_API_KEY falls back to the literal "nil", and toString turns the
            // nullable result into a String.
            FairBid.configureForAppId(myStorage.decodeString("APP_API_KEY", "nil").toString())
                .disableAutoRequesting()
                .start(activity)
            InneractiveAdManager.setLogLevel(Log.VERBOSE)
            InneractiveAdManager.setGdprConsent(true)
            InneractiveAdManager.currentAudienceIsAChild()
            // Unlike initNetworks, this disables auto-requesting for all three stored FairBid
            // placements up front, not only the current one.
            Interstitial.disableAutoRequesting(myStorage.decodeString("INTER_AC", "nil").toString())
            Interstitial.disableAutoRequesting(myStorage.decodeString("INTER_DC", "nil").toString())
            Rewarded.disableAutoRequesting(
                myStorage.decodeString(
                    "INTER_REWARD",
                    "nil"
                ).toString()
            )
            if (isBMEnabled()) {
                BidMachine.setLoggingEnabled(true)
                // The seller id falls back to "403" when BM_SELLER_ID is not stored.
                BidMachine.initialize(
                    activity,
                    myStorage.decodeString("BM_SELLER_ID", "403").toString()
                )
                BidMachine.setTestMode(false)

            }
        }
    }

    /**
     * Performs the same one-time SDK start as fastInit, then, on every call, disables
     * auto-requesting for the current type's FairBid placement.
     */
    private fun initNetworks(activity: AM) {
        logMessage("initNetworks $nowAdMeType")
        if (!myStorage.decodeBool("IS_DT_INIT_DONE")) {
            myStorage.encode("IS_DT_INIT_DONE", true)
            logMessage("FairBid Start")
            FairBid.configureForAppId(myStorage.decodeString("APP_API_KEY", "nil").toString())
                .disableAutoRequesting()
                .start(activity)
            InneractiveAdManager.setLogLevel(Log.VERBOSE)
            InneractiveAdManager.setGdprConsent(true)
            InneractiveAdManager.currentAudienceIsAChild()
            if (isBMEnabled()) {
                BidMachine.setLoggingEnabled(true)
                BidMachine.initialize(
                    activity,
                    myStorage.decodeString("BM_SELLER_ID", "403").toString()
                )
                BidMachine.setTestMode(false)
            }
        }
        // This runs even when init was already done, because the placement depends on nowAdMeType,
        // which changes per request.
        if (nowAdMeType == "con") {
            Interstitial.disableAutoRequesting(getNowPlacementId("dfb"))
        } else if (nowAdMeType == "dis") {
            Interstitial.disableAutoRequesting(getNowPlacementId("dfb"))
        } else Rewarded.disableAutoRequesting(getNowPlacementId("dfb"))
    }

    private var isDFBAdMeLoaded: Boolean = false
    private var isBMAdMeLoaded: Boolean = false
    /**
     * Replaces the previous BidMachine ad of the same kind with a new request for the type's
     * BidMachine placement, optionally with a price floor. The request and the ad are kept in
     * fields that the countdown and showAdIfAvailable read later.
     */
    private fun requestBM(activity: AM, adMeListen: AdMeListen) {
        if (nowAdMeType == "reward") {
            // Destroying first detaches the old ad's listener, so its callbacks cannot reach the
            // new adMeListen.
            destroyRewarded()
            val bmRewardedRequestBuilder =
                RewardedRequest.Builder().setPlacementId(getNowPlacementId("bm"))
            if (isBMPriceFloorEnabled()) {
                bmRewardedRequestBuilder.setPriceFloorParams(
                    PriceFloorParams().addPriceFloor(
                        myStorage.decodeString(
                            "BM_PRICE_FLOOR",
                            "0.9"
                        ).toString().toDouble()
                    )
                )
                show("requestBM ${nowAdMeType} ${myStorage.decodeString("BM_PRICE_FLOOR", "0.9")
                    .toString().toDouble()}")
            } else {
                show("requestBM ${nowAdMeType}")
            }
            // The request is kept because its auctionResult price and the win or loss notice are
            // used in showAdIfAvailable, showDFB and showBM.
            bmRewardedRequest = bmRewardedRequestBuilder.build()
            rewardedAd = RewardedAd(activity)
            rewardedAd?.setListener(RewardedAdListener(adMeListen))
            rewardedAd?.load(bmRewardedRequest)
        } else {
            // Every type other than "reward" takes the interstitial path.
            destroyInterstitial()
            val bmInterRequestBuilder =
                InterstitialRequest.Builder().setPlacementId(getNowPlacementId("bm"))
            if (isBMPriceFloorEnabled()) {
                bmInterRequestBuilder.setPriceFloorParams(
                    PriceFloorParams().addPriceFloor(
                        myStorage.decodeString(
                            "BM_PRICE_FLOOR",
                            "0.9"
                        ).toString().toDouble()
                    )
                )
                show("requestBM ${nowAdMeType} ${myStorage.decodeString("BM_PRICE_FLOOR", "0.9")
                    .toString().toDouble()}")
            } else {
                show("requestBM ${nowAdMeType}")
            }
            bmInterRequest = bmInterRequestBuilder.build()
            interstitialAd = InterstitialAd(activity)
            interstitialAd?.setListener(InterstitialAdListener(adMeListen))
            interstitialAd?.load(bmInterRequest)
        }
    }

    /**
     * Does nothing when no rewarded ad exists. Otherwise it clears the listener before destroy and
     * nulls the field, so canShow checks fail until requestBM makes a new ad.
     */
    private fun destroyRewarded() {
        rewardedAd?.let {
            it.setListener(null)
            it.destroy()
            rewardedAd = null
        }
    }

    /**
     * The interstitial counterpart of destroyRewarded, with the same order and the same effect on
     * the canShow checks.
     */
    private fun destroyInterstitial() {
        interstitialAd?.let {
            it.setListener(null)
            it.destroy()
            interstitialAd = null
        }
    }

    /**
     * Each call sets a fresh FairBid listener for the current format that captures this call's
     * adMeListen. Load results are only logged, because readiness is polled with isAvailable by
     * the countdown and by showAdIfAvailable.
     */
    private fun setDFBListener(adMeListen: AdMeListen) {
        if (nowAdMeType == "reward") {
            Rewarded.setRewardedListener(object : RewardedListener {
                override fun onAvailable(placementId: String) {
                    show("onLoadRewardDT")
                }

                override fun onClick(placementId: String) {
                    adMeListen.onDFBClick()
                }

                // userRewarded is stored here and sent with onHide, so the close callback carries
                // whether the user watched to the end.
                override fun onCompletion(placementId: String, userRewarded: Boolean) {
                    isUserWatchUntilEnd = userRewarded
                }

                override fun onHide(placementId: String) {
                    adMeListen.onDFBClose(nowAdMeType, isUserWatchUntilEnd)
                }

                override fun onRequestStart(placementId: String, requestId: String) {
                    show("requestRewardDT")
                }

                override fun onShow(placementId: String, impressionData: ImpressionData) {
                    adMeListen.onDFBShow()
                }

                override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                    adMeListen.onDFBShowFail()
                }

                override fun onUnavailable(placementId: String) {
                    show("onLoadFailedRewardDT")
                }
            })
        } else {
            Interstitial.setInterstitialListener(object : InterstitialListener {
                override fun onAvailable(placementId: String) {
                    show("onLoadDT ${nowAdMeType}")
                }

                override fun onUnavailable(placementId: String) {
                    show("onLoadFailedDT ${nowAdMeType}")
                }

                override fun onClick(placementId: String) {
                    adMeListen.onDFBClick()
                }

                override fun onHide(placementId: String) {
                    // An interstitial close always reports false as the watched-to-end value.
                    adMeListen.onDFBClose(nowAdMeType, false)
                }

                override fun onRequestStart(placementId: String, requestId: String) {
                    show("requestDT ${nowAdMeType}")
                }

                override fun onShow(placementId: String, impressionData: ImpressionData) {
                    adMeListen.onDFBShow()
                }

                override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                    adMeListen.onDFBShowFail()
                }
            })
        }
    }

    /**
     * Cancels any running countdown, then emits 0..adMeTime, waiting 1000 ms before each value
     * except the first. With adMeTime = 10, onTick gets 10, 9, ... 0 over about ten seconds.
     * onCompletion runs both when the flow ends and when it is cancelled, so onDFBLoadResponse is
     * posted in either case.
     */
    private fun setAdMeTimer(adMeListen: AdMeListen) {
        cancelTimer()
        timerScope.launch {
            val countdown = coroutineContext.job
            (0..adMeTime).asSequence().asFlow().onEach {
                if (it != 0) delay(1_000)
            }.onCompletion {
                // Posted because the countdown runs on timerScope's worker thread, while listener
                // code expects the main thread.
                findUI.post {
                    adMeListen.onDFBLoadResponse(nowAdMeType)
                }
            }.collect { index ->
                adMeListen.onTick(adMeTime - index)
                // With BidMachine on, the countdown ends early only when both networks have an ad
                // ready. Otherwise FairBid alone is enough. The 2000 ms grace is applied after
                // that, and it ends only this countdown. Later ticks may post the cancel again,
                // which only repeats it. The check runs on the main thread, where requestBM
                // replaces the ads.
                findUI.post {
                    if (isBMEnabled()) {
                        if (nowAdMeType == "reward") {
                            if (Rewarded.isAvailable(getNowPlacementId("dfb")) && rewardedAd != null && rewardedAd?.canShow() == true) {
                                findUI.postDelayed({ countdown.cancel() }, 2000)
                            }
                        } else if (Interstitial.isAvailable(getNowPlacementId("dfb")) && interstitialAd != null && interstitialAd?.canShow() == true) {
                            findUI.postDelayed({ countdown.cancel() }, 2000)
                        }
                    } else {
                        if (nowAdMeType == "reward") {
                            if (Rewarded.isAvailable(getNowPlacementId("dfb"))) {
                                findUI.postDelayed({ countdown.cancel() }, 2000)
                            }
                        } else if (Interstitial.isAvailable(getNowPlacementId("dfb"))) {
                            findUI.postDelayed({ countdown.cancel() }, 2000)
                        }
                    }
                }
            }
        }
    }

    /**
     * A CoroutineScope built from a dispatcher alone gets its own Job. cancelChildren therefore
     * stops every running countdown and leaves the scope usable for the next launch.
     */
    fun cancelTimer() {
        timerScope.coroutineContext[Job]?.cancelChildren()
    }

    /**
     * "dfb" reads the FairBid placement id from storage, giving "nil" if it is missing. Any other
     * network name returns a fixed BidMachine placement. Example: type "dis" with "bm" gives "Dc",
     * while "reward" or any unknown type gives the stored INTER_REWARD or "Speed".
     */
    fun getNowPlacementId(whichNetwork: String): String {
        return if (nowAdMeType == "con") {
            if (whichNetwork == "dfb") myStorage.decodeString("INTER_AC", "nil").toString()
            else "Ac"
        } else if (nowAdMeType == "dis") {
            if (whichNetwork == "dfb") myStorage.decodeString("INTER_DC", "nil").toString()
            else "Dc"
        } else {
            if (whichNetwork == "dfb") myStorage.decodeString("INTER_REWARD", "nil").toString()
            else "Speed"
        }
    }


    /**
     * Each BidMachine ad is kept with the request that loaded it. The request supplies the auction
     * price and receives the mediation win or loss notice.
     */
    private var interstitialAd: InterstitialAd? = null
    private var bmInterRequest: InterstitialRequest? = null
    private var rewardedAd: RewardedAd? = null
    private var bmRewardedRequest: RewardedRequest? = null
    /**
     * With BidMachine on, it shows the higher-priced ad when both networks are ready, whichever
     * one is ready when only one is, and calls onNoFill when neither is. With BidMachine off, only
     * FairBid's availability is checked.
     */
    fun showAdIfAvailable(activity: AM, adMeListen: AdMeListen) {
        logMessage(getNowPlacementId("dfb"))
        if (isBMEnabled()) {
            if (nowAdMeType == "con" || nowAdMeType == "dis") {
                if (interstitialAd != null && interstitialAd?.canShow() == true &&
                    Interstitial.isAvailable(getNowPlacementId("dfb"))
                ) {
                    // The FairBid netPayout is multiplied by 1000 before comparing it with the
                    // BidMachine price. Example: a netPayout of 0.002 gives 2.0, and against a
                    // BidMachine price of 1.5 the difference of 0.5 is positive, so FairBid is
                    // shown. Equal prices go to BidMachine, because the difference must be
                    // strictly positive.
                    val priceForDT = Interstitial.getImpressionData(getNowPlacementId("dfb"))
                        .netPayout * 1_000 //Demand Partner Network Payout
                    val priceForBM =
                        bmInterRequest!!.auctionResult!!.price //BidMachine Max Price
                    logMessage("priceForDT : $priceForDT\npriceForBM : $priceForBM")
                    show("priceForDT : $priceForDT\npriceForBM : $priceForBM")
                    if ((priceForDT - priceForBM) > 0) {
                        show("DT Win | Send loss for BM")
                        showDFB(activity)
                    } else {
                        show("BM Win | Send win for BM")
                        showBM(activity)
                    }
                } else if (Interstitial.isAvailable(getNowPlacementId("dfb"))) {
                    logMessage("only DT loaded.")
                    show("only DT loaded | Send loss for BM")
                    showDFB(activity)
                } else {
                    if (interstitialAd != null && interstitialAd?.canShow() == true) {
                        logMessage("only BM loaded.")
                        show("only BM loaded | Send win for BM")
                        showBM(activity)
                    } else {
                        logMessage("no fill.")
                        show("no fill.")
                        adMeListen.onNoFill(nowAdMeType)
                    }
                }
            } else if (Rewarded.isAvailable(getNowPlacementId("dfb")) &&
                rewardedAd != null && rewardedAd?.canShow() == true
            ) {
                // Every type other than "con" and "dis" reaches this rewarded comparison, which
                // uses the same ×1000 scaling and tie rule as the interstitial case.
                val priceForDT = Rewarded.getImpressionData(getNowPlacementId("dfb"))
                    .netPayout * 1_000 //Demand Partner Network Payout
                val priceForBM =
                    bmRewardedRequest!!.auctionResult!!.price //BidMachine Max Price
                logMessage("priceForDT : $priceForDT\npriceForBM : $priceForBM")
                show("priceForDT : $priceForDT\npriceForBM : $priceForBM")
                if ((priceForDT - priceForBM) > 0) {
                    show("DT Win | Send loss for BM")
                    showDFB(activity)
                } else {
                    show("BM Win | Send win for BM")
                    showBM(activity)
                }
            } else if (Rewarded.isAvailable(getNowPlacementId("dfb"))) {
                logMessage("only DT loaded.")
                show("only DT loaded | Send loss for BM")
                showDFB(activity)
            } else {
                if (rewardedAd != null && rewardedAd?.canShow() == true) {
                    logMessage("only BM loaded.")
                    show("only BM loaded | Send win for BM")
                    showBM(activity)
                } else {
                    logMessage("no fill.")
                    show("no fill.")
                    adMeListen.onNoFill(nowAdMeType)
                }
            }
        } else {
            // BidMachine is off, so no BidMachine ad or request is touched and the choice rests
            // only on FairBid's availability.
            if (nowAdMeType == "con" || nowAdMeType == "dis") {
                if (Interstitial.isAvailable(getNowPlacementId("dfb"))) {
                    show("BM off | show DT")
                    showDFB(activity)
                } else {
                    logMessage("no fill.")
                    show("no fill.")
                    adMeListen.onNoFill(nowAdMeType)
                }
            } else {
                if (Rewarded.isAvailable(getNowPlacementId("dfb"))) {
                    show("BM off | show DT")
                    showDFB(activity)
                } else {
                    logMessage("no fill.")
                    show("no fill.")
                    adMeListen.onNoFill(nowAdMeType)
                }
            }
        }
    }

    /**
     * Sets isUserGoToOnStop on the activity before the ad appears. With BidMachine on, the loss is
     * reported on the request stored by requestBM, which must already exist for this type, or the
     * !! throws.
     */
    private fun showDFB(activity: AM) {
        activity.isUserGoToOnStop = true
        if (nowAdMeType == "reward") {
            if (isBMEnabled()) {
                bmRewardedRequest!!.notifyMediationLoss()
            }
            Rewarded.show(getNowPlacementId("dfb"), activity)
        } else {
            if (isBMEnabled()) {
                bmInterRequest!!.notifyMediationLoss()
            }
            Interstitial.show(getNowPlacementId("dfb"), activity)
        }
    }

    /**
     * Reports the win before showing. Both the request and the ad were set together in requestBM,
     * and showAdIfAvailable calls this only after checking that the ad can show.
     */
    private fun showBM(activity: AM) {
        activity.isUserGoToOnStop = true
        if (nowAdMeType == "reward") {
            bmRewardedRequest!!.notifyMediationWin()
            rewardedAd!!.show()
        } else {
            bmInterRequest!!.notifyMediationWin()
            interstitialAd!!.show()
        }
    }

    /**
     * Forwards only show failures and closes to adMeListen. Load results are just logged, because
     * readiness is polled elsewhere through canShow.
     */
    private class InterstitialAdListener(private val adMeListen: AdMeListen) :
        io.bidmachine.interstitial.InterstitialListener {
        override fun onAdLoaded(ad: InterstitialAd) {
            show("onLoadBM")
        }

        override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
            show("onLoadFailedBM")
        }

        override fun onAdExpired(ad: InterstitialAd) {}
        override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
            adMeListen.onBMAdShowFailed()
        }
        override fun onAdImpression(ad: InterstitialAd) {}
        override fun onAdClicked(ad: InterstitialAd) {}
        /**
         * BidMachine's finished flag is ignored here, so an interstitial close reports false, the
         * same as FairBid's onHide.
         */
        override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
            adMeListen.onBMAdClosed(nowAdMeType, false)
        }
    }

    /**
     * The rewarded counterpart. onAdRewarded does nothing, so the watched-to-end value passed on
     * close comes from BidMachine's finished flag.
     */
    private class RewardedAdListener(private val adMeListen: AdMeListen) :
        io.bidmachine.rewarded.RewardedListener {
        override fun onAdLoaded(ad: RewardedAd) {
            show("onLoadRewardBM")
        }

        override fun onAdLoadFailed(ad: RewardedAd, error: BMError) {
            show("onLoadFailedRewardBM")
        }

        override fun onAdExpired(ad: RewardedAd) {}
        override fun onAdShowFailed(ad: RewardedAd, error: BMError) {
            adMeListen.onBMAdShowFailed()
        }
        override fun onAdImpression(ad: RewardedAd) {}
        override fun onAdClicked(ad: RewardedAd) {}
        override fun onAdRewarded(ad: RewardedAd) {}
        override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
            adMeListen.onBMAdClosed(nowAdMeType, finished)
        }

    }
}
