package com.torvinor.support.base

/**
 * Image paths of the SDK's skin. A host may ship its own skin under `sdk/skin/`; the default
 * images sit under `sdk/img/`.
 */
object Icon {
    private const val DEFAULT_DIR = "sdk/img/"
    private const val SKIN_DIR = "sdk/skin/"

    /**
     * The asset path to load for [path]: the skin's file of the same name when the host ships
     * one, otherwise [path] itself.
     */
    @JvmStatic
    fun getIcon(path: String): String {
        if (!path.startsWith(DEFAULT_DIR)) return path
        val skinned = SKIN_DIR + path.removePrefix(DEFAULT_DIR)
        val context = com.torvinor.openapi.ComboApplication.getContext() ?: return path
        return try {
            context.assets.open(skinned).close()
            skinned
        } catch (e: Exception) {
            path
        }
    }
}
