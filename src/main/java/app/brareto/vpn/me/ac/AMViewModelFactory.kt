/*
 * Returns the activity's default ViewModel factory each time it is invoked.
 */
package app.brareto.vpn.me.ac

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class AMViewModelFactory(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
