package app.brareto.vpn.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.brareto.vpn.R

/** View binding of layout/privacy_dialog.xml, written as Android's view binding generates it. */
class PrivacyDialogBinding private constructor(val root: LinearLayout) {
    val textMoreInfo: TextView = root.findViewById(R.id.textMoreInfo)!!
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = PrivacyDialogBinding(inflater.inflate(R.layout.privacy_dialog, null, false) as LinearLayout)
    }
}
