package com.torvinor.framework.drm.impl

import com.landaren.combo.config.ConfigCenter
import com.torvinor.framework.drm.DrmManager

/**
 * Keeps DrmManager's grey-release rules current: they are the product switch "drm_gray_config"
 * (an object: feature key -> rule), read when this is built and again on [update].
 */
class UpdateScheduler {

    init {
        update()
    }

    fun update() {
        @Suppress("UNCHECKED_CAST")
        val rules = ConfigCenter.prodConfig().config["drm_gray_config"] as? Map<String, Any> ?: emptyMap()
        DrmManager.config = LinkedHashMap(rules)
    }
}
