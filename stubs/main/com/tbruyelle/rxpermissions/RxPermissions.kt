// Stand-in for RxPermissions (com.tbruyelle.rxpermissions, RxJava 1): asks for runtime permissions and emits whether all are granted.
package com.tbruyelle.rxpermissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import rx.Observable

class RxPermissions(private val activity: Activity) {

    /** On subscribe, asks the activity for the permissions it lacks, then emits whether all are granted. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filterNot(::isGranted)
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
        Observable.just(permissions.all(::isGranted))
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val REQUEST_CODE = 42
    }
}
