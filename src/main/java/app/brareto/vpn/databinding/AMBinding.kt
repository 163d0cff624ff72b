/*
 * Binds layout a_m to typed fields found once at construction. Its root must be a LinearLayout for
 * the cast in inflate to succeed, and a missing id throws NullPointerException at inflate time.
 */
package app.brareto.vpn.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.brareto.vpn.R
import com.airbnb.lottie.LottieAnimationView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator

/** View binding of layout/a_m.xml, written as Android's view binding generates it. */
class AMBinding private constructor(val root: LinearLayout) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)!!
    /**
     * Three separate Lottie views, one per connection state named in their ids.
     */
    val animeConnecting: LottieAnimationView = root.findViewById(R.id.animeConnecting)!!
    val animeConnected: LottieAnimationView = root.findViewById(R.id.animeConnected)!!
    val animeNotConnected: LottieAnimationView = root.findViewById(R.id.animeNotConnected)!!
    val textConnection: TextView = root.findViewById(R.id.textConnection)!!
    val textConnectionTime: TextView = root.findViewById(R.id.textConnectionTime)!!
    val materialCardView: MaterialCardView = root.findViewById(R.id.materialCardView)!!
    val cardServerFlag: MaterialCardView = root.findViewById(R.id.cardServerFlag)!!
    val serverFlag: ImageView = root.findViewById(R.id.serverFlag)!!
    val textServerLocationName: TextView = root.findViewById(R.id.textServerLocationName)!!
    /**
     * AdsTest expects this card gone after a boost video isn't watched to the end.
     */
    val cardBoostConnection: MaterialCardView = root.findViewById(R.id.cardBoostConnection)!!
    val shimmerFrameLayout: ShimmerFrameLayout = root.findViewById(R.id.shimmerFrameLayout)!!
    val btnBoostConnection: MaterialButton = root.findViewById(R.id.btnBoostConnection)!!
    /**
     * An extended FAB; AdsTest expects it disabled while the ad card is shown.
     */
    val btnConnect: ExtendedFloatingActionButton = root.findViewById(R.id.btnConnect)!!
    /**
     * AdsTest expects this card visible during an ad sheet's countdown and gone once connected.
     */
    val cardAd: MaterialCardView = root.findViewById(R.id.cardAd)!!
    val textConnectionSheet: TextView = root.findViewById(R.id.textConnectionSheet)!!
    val progress: LinearProgressIndicator = root.findViewById(R.id.progress)!!
    /**
     * Not the same view as btnConnect: AdsTest taps this sheet button once it appears and checks
     * its text, e.g. click_to_connect.
     */
    val buttonConnect: MaterialButton = root.findViewById(R.id.buttonConnect)!!
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = AMBinding(inflater.inflate(R.layout.a_m, null, false) as LinearLayout)
    }
}
