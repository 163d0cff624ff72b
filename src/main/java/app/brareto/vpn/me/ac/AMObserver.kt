/*
 * Adapts a lambda to a LiveData Observer of nullable Boolean, forwarding each change as is.
 */
package app.brareto.vpn.me.ac

import androidx.lifecycle.Observer

class AMObserver(private val function: (Boolean?) -> Unit) : Observer<Boolean?> {
    override fun onChanged(item: Boolean?) {
        function(item)
    }
}
