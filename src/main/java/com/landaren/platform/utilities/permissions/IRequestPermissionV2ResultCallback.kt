package com.landaren.platform.utilities.permissions

/** Outcome of a permission-screen request. */
interface IRequestPermissionV2ResultCallback {
    fun onPermissionGranted()

    /** Refused, but the system may ask again. */
    fun onPermissionDenied()

    /** The request could not be made (no texts, invalid request). */
    fun onFailure()

    /** Refused for good ("don't ask again"), or the player declined the settings page. */
    fun onPermissionRejectRequest()
}
