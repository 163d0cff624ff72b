/*
 * Shows the message as a short toast in the given context.
 */
package app.brareto.vpn.ang.extension

import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: CharSequence) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
