package com.landaren.combo.font

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/**
 * The SDK screens' font: a font file in the host's assets, named by [fontPath] (or the path a
 * caller passes). Loaded fonts are cached by path; without a font the system one stays.
 */
object ComboFontManager {

    @Volatile
    var fontPath: String? = null

    private val cache = HashMap<String, Typeface>()

    fun createTypeface(context: Context): Typeface? = load(context, fontPath)

    fun applyFont(view: TextView, fontsPath: String?, typeface: Typeface?) {
        val face = typeface ?: load(view.context, fontsPath) ?: return
        view.typeface = face
    }

    @Synchronized
    private fun load(context: Context, path: String?): Typeface? {
        if (path.isNullOrEmpty()) return null
        cache[path]?.let { return it }
        return try {
            Typeface.createFromAsset(context.assets, path).also { cache[path] = it }
        } catch (e: RuntimeException) {
            null
        }
    }
}
