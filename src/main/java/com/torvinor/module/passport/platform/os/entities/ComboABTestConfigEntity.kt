/*
 * Immutable holder for an A/B test configuration: the app id and key, the per-scene ids bundled in
 * ComboABTestSceneIds, and a deprecated experimentId that is still a required constructor
 * parameter.
 */
package com.torvinor.module.passport.platform.os.entities

import com.landaren.hotfix.runtime.patch.RuntimeDirector

// entity
data class ComboABTestConfigEntity(
    val appId: String,
    val appKey: String,
    val sceneIds: ComboABTestSceneIds,
    @Deprecated("The new ABTest will no longer use experimentId, instead of using sceneId")
    val experimentId: String,
) {
    companion object {

        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
