package com.landaren.platform.utilities.permissions

import android.app.Activity
import android.view.View

/**
 * What the permission screen shows: [slice] requests show no tips and report a refusal at once;
 * otherwise [requestPopDescription] is shown over the screen while the system asks, and the
 * reject texts fill the go-to-settings dialog after a final refusal. [permissionTipsView] may
 * replace the default tips view.
 */
data class PermissionV2ShowInfo(
    val slice: Boolean,
    val requestPopDescription: String,
    val rejectPopTitle: String,
    val rejectPopDescription: String,
    val rejectPopCancelText: String,
    val rejectPopConfirmText: String,
    val permissionTipsView: ((Activity, PermissionV2Request) -> View?)?
)
