/*
 * Binds layout a_p, whose root is a LinearLayout, to typed fields found once at construction.
 * inflate uses no parent, and a missing id throws NullPointerException there.
 */
package app.brareto.vpn.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.brareto.vpn.R
import com.google.android.material.button.MaterialButton

/** View binding of layout/a_p.xml, written as Android's view binding generates it. */
class APBinding private constructor(val root: LinearLayout) {
    /**
     * The ids textView and imageView also occur in AIBinding; each binding searches only inside
     * its own root.
     */
    val textView: TextView = root.findViewById(R.id.textView)!!
    val imageView: ImageView = root.findViewById(R.id.imageView)!!
    val textMoreInfo: TextView = root.findViewById(R.id.textMoreInfo)!!
    val btnClose: MaterialButton = root.findViewById(R.id.btnClose)!!
    val btnAcceptRules: MaterialButton = root.findViewById(R.id.btnAcceptRules)!!
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = APBinding(inflater.inflate(R.layout.a_p, null, false) as LinearLayout)
    }
}
