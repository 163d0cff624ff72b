/*
 * Counts down the given duration in one-second ticks, advancing the activity's progress bar and
 * polling whether the placement's interstitial is available. Once it is, the ad is marked loaded,
 * and two seconds later the timer is cancelled if the activity is still waiting, and both the
 * waiting and loading flags are cleared. If time runs out with no ad loaded while still waiting,
 * onFinish clears those same flags.
 */
package app.brareto.vpn.me.ac

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper

import app.brareto.vpn.me.app.Uti

import com.fyber.fairbid.ads.Interstitial

class AMSetupTimer(private val duration: Long, private val am: AM, private val placementName: String) :
    CountDownTimer(duration, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        val totalSeconds = duration / 1000
        // Whole seconds left, for example 7400 ms gives 7.
        val sec = millisUntilFinished.toInt() / 1000
        am.binding.progress.setProgressCompat(
            Uti.getProgressWith2Number(
                totalSeconds.toInt(),
                sec
            ).toInt(), true
        )
        if (Interstitial.isAvailable(placementName)) {
            am.isAdLoaded = true
            // The ad is ready: stop waiting a little later
            Handler(Looper.getMainLooper()).postDelayed({
                if (am.isWaitingForAd) {
                    am.cancelTimer()
                }
                am.isWaitingForAd = false
                am.isAdLoading = false
            }, 2000)
        }
    }

    override fun onFinish() {
        Uti.logMessage("onFinish")
        if (am.isWaitingForAd && !am.isAdLoaded) {
            am.isAdLoading = false
            am.isWaitingForAd = false
        }
    }
}
