/*
 * Binds layout update_ui, a LinearLayout root holding a message text, a timer text and an update
 * button, found once. A missing id throws NullPointerException in inflate.
 */
package app.brareto.vpn.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.brareto.vpn.R
import com.google.android.material.button.MaterialButton

/** View binding of layout/update_ui.xml, written as Android's view binding generates it. */
class UpdateUiBinding private constructor(val root: LinearLayout) {
    val textViewMessage: TextView = root.findViewById(R.id.textViewMessage)!!
    val textViewTimer: TextView = root.findViewById(R.id.textViewTimer)!!
    val btnUpdate: MaterialButton = root.findViewById(R.id.btnUpdate)!!
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = UpdateUiBinding(inflater.inflate(R.layout.update_ui, null, false) as LinearLayout)
    }
}
