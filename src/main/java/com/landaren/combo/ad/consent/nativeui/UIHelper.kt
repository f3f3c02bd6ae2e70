package com.landaren.combo.ad.consent.nativeui

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landaren.combo.font.ComboFontManager

/**
 * Sizes and text helpers of the consent screens. Their design is drawn for a screen whose short
 * side is [DESIGN_SHORT_SIDE] units; sizes scale with the real short side.
 */
object UIHelper {
    private const val DESIGN_SHORT_SIDE = 375f

    /** When a privacy link was last tapped, shared so that quick repeated taps count once. */
    @JvmStatic
    var lastClickTime = 0L

    fun getConsentDesignPx(context: Context, designPx: Int): Int = (designPx * scale(context) + 0.5f).toInt()

    fun getDesignTextSizePx(context: Context, designSize: Int): Float = designSize * scale(context)

    private fun scale(context: Context): Float {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels, metrics.heightPixels) / DESIGN_SHORT_SIDE
    }

    /**
     * Makes the first [link] inside [text] (the content of [spannable]) clickable, calling [onClick].
     * [textSize] is the design size of the text around it; the link keeps it.
     */
    fun hyperlink(
        context: Context,
        textSize: Int,
        text: String,
        link: String,
        spannable: SpannableStringBuilder,
        onClick: () -> Unit,
    ) {
        val start = if (link.isEmpty()) -1 else text.indexOf(link)
        if (start < 0) return
        spannable.setSpan(HyperlinkSpan(onClick), start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Gives every text view under [view] the SDK's font, when the host supplies one. */
    fun setFont(context: Context, view: View) {
        val typeface = ComboFontManager.createTypeface(context) ?: return
        applyFont(view, typeface)
    }

    private fun applyFont(view: View, typeface: android.graphics.Typeface) {
        when (view) {
            is TextView -> ComboFontManager.applyFont(view, null, typeface)
            is ViewGroup -> for (i in 0 until view.childCount) applyFont(view.getChildAt(i), typeface)
        }
    }
}
