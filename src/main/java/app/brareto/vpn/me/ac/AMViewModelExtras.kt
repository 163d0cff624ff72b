/*
 * Supplies ViewModel creation extras, using the given producer when present and the activity's
 * default extras when it is null.
 */
package app.brareto.vpn.me.ac

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class AMViewModelExtras(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) :
    Function0<CreationExtras> {
    override fun invoke(): CreationExtras = extrasProducer?.invoke()
        ?: activity.defaultViewModelCreationExtras
}
