package com.landaren.platform.utilities.permissions

/** Outcome of a permission request made with tips; each call passes the callback itself. */
interface IRequestPermissionResultCallback {
    fun onPermissionGranted(callback: IRequestPermissionResultCallback)

    fun onPermissionDenied(callback: IRequestPermissionResultCallback)

    fun onFailed(type: Int, msg: String, callback: IRequestPermissionResultCallback)
}
