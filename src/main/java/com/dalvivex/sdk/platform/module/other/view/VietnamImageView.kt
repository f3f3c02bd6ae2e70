package com.dalvivex.sdk.platform.module.other.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.landaren.sdk.platformmdkos.R

/**
 * The country rating badge that [MovableImageFrameLayout] drags over the game: a rounded plate
 * with the rating label. Unselected it shows at its full size ([getMaxDimensions]); selected
 * (tapped) the overlay shrinks it to [getMinDimensions].
 */
class VietnamImageView(context: Context) : ImageView(context) {

    private val density = context.resources.displayMetrics.density

    init {
        scaleType = ScaleType.FIT_CENTER
        setImageDrawable(BadgeDrawable(context.getString(R.string.combo_rating_badge_label), dp(MAX_W), dp(MAX_H)))
    }

    fun getMaxDimensions(): DrawableDimensions = DrawableDimensions(dp(MAX_W), dp(MAX_H))

    fun getMinDimensions(): DrawableDimensions = DrawableDimensions(dp(MAX_W / 2), dp(MAX_H / 2))

    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()

    /** Draws the plate and its label scaled to whatever bounds the view gives it. */
    private class BadgeDrawable(private val label: String, private val w: Int, private val h: Int) : Drawable() {
        private val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCD32F2F.toInt() }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }

        override fun draw(canvas: Canvas) {
            val b = RectF(bounds)
            val radius = b.width() / 6
            canvas.drawRoundRect(b, radius, radius, plate)
            text.textSize = b.height() / 3
            canvas.drawText(label, b.centerX(), b.centerY() - (text.descent() + text.ascent()) / 2, text)
        }

        override fun getIntrinsicWidth(): Int = w
        override fun getIntrinsicHeight(): Int = h
        override fun setAlpha(alpha: Int) { plate.alpha = alpha; text.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { plate.colorFilter = colorFilter; text.colorFilter = colorFilter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    private companion object {
        const val MAX_W = 48
        const val MAX_H = 64
    }
}
