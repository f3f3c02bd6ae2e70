/*
 * Groups the three scene ids of an A/B test config and renders them as a single comma-separated
 * string.
 */
package com.torvinor.module.passport.platform.os.entities

import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

data class ComboABTestSceneIds(
    val userCenterSceneId: String,
    val loginTypeSceneId: String,
    val twitterLoginSceneId: String,
) {
    companion object {

        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun toString(): String {
        val runtimeDirector = m__m
        // When m__m is set and reports a redirect for index 0, the dispatched result is returned
        // in place of the built string.
        if (runtimeDirector is RuntimeDirector && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY) as String
        }
        // Empty ids are dropped before joining, so ("a", "", "c") gives "a,c" and three empty ids
        // give "".
        return listOfNotNull(
            userCenterSceneId,
            loginTypeSceneId,
            twitterLoginSceneId
        ).filter { it.isNotEmpty() }.joinToString(",")
    }
}
