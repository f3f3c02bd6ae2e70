package com.landaren.platform.utilities.permissions

/** One pending request of the permission screen, looked up by its request code. */
class PermissionV2Request(
    val requestCode: Int,
    val permissions: Array<String>,
    val showInfo: PermissionV2ShowInfo,
    val callback: IRequestPermissionV2ResultCallback
)
