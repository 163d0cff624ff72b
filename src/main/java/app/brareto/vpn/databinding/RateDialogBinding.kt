/*
 * Binds layout rate_dialog, a LinearLayout root, to its title, RatingBar and two buttons, looked
 * up once. inflate passes no parent, so the caller must place root in a window or view.
 */
package app.brareto.vpn.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import app.brareto.vpn.R
import com.google.android.material.button.MaterialButton

/** View binding of layout/rate_dialog.xml, written as Android's view binding generates it. */
class RateDialogBinding private constructor(val root: LinearLayout) {
    val textTitle: TextView = root.findViewById(R.id.textTitle)!!
    val ratingBar: RatingBar = root.findViewById(R.id.ratingBar)!!
    val btnNotNow: MaterialButton = root.findViewById(R.id.btnNotNow)!!
    val btnRate: MaterialButton = root.findViewById(R.id.btnRate)!!
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = RateDialogBinding(inflater.inflate(R.layout.rate_dialog, null, false) as LinearLayout)
    }
}
