/*
 * Returns the activity's own ViewModelStore when invoked, so ViewModels share the activity's
 * scope.
 */
package app.brareto.vpn.me.ac

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class AMViewModelStoreProvider(private val activity: ComponentActivity) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
