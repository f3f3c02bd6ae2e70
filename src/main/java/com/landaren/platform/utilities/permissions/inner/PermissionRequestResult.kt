package com.landaren.platform.utilities.permissions.inner

/** The results the permission screen reports for a request code. */
enum class PermissionRequestResult {
    PERMISSION_GRANTED,
    PERMISSION_DENIED,
    PERMISSION_REJECT_REQUEST,
    PERMISSION_FAILED
}
