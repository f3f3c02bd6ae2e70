package com.landaren.platform.utilities.permissions.inner

/** What [PermissionManager] reports for the first permission of a request. */
interface IPermissionResultCallback {
    fun onPermissionGranted()

    fun onPermissionDenied()

    fun onPermissionRejectRequest()
}
