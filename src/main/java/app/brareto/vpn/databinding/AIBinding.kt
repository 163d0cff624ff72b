/*
 * Binds layout a_i, whose root is a FrameLayout, to typed fields looked up once at construction.
 * inflate uses no parent, so the caller attaches root itself, e.g. with setContentView.
 */
package app.brareto.vpn.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.brareto.vpn.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator

/** View binding of layout/a_i.xml, written as Android's view binding generates it. */
class AIBinding private constructor(val root: FrameLayout) {
    /**
     * Each lookup throws NullPointerException when the layout lacks the id, so renaming an id in
     * a_i.xml fails at inflate time.
     */
    val imageMap: ImageView = root.findViewById(R.id.imageMap)!!
    val imageView: ImageView = root.findViewById(R.id.imageView)!!
    val textView: TextView = root.findViewById(R.id.textView)!!
    val textSts: TextView = root.findViewById(R.id.textSts)!!
    val progress: CircularProgressIndicator = root.findViewById(R.id.progress)!!
    val btnTryAgain: MaterialButton = root.findViewById(R.id.btnTryAgain)!!
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = AIBinding(inflater.inflate(R.layout.a_i, null, false) as FrameLayout)
    }
}
