/*
 * Binds layout a_w, a LinearLayout root holding a toolbar and a WebView, to fields found once at
 * construction. A missing id throws NullPointerException when inflate runs.
 */
package app.brareto.vpn.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.LinearLayout
import app.brareto.vpn.R
import com.google.android.material.appbar.MaterialToolbar

/** View binding of layout/a_w.xml, written as Android's view binding generates it. */
class AWBinding private constructor(val root: LinearLayout) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)!!
    val webView: WebView = root.findViewById(R.id.webView)!!
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = AWBinding(inflater.inflate(R.layout.a_w, null, false) as LinearLayout)
    }
}
