package com.landaRen.support.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import kotlin.math.min

/**
 * Drawables built from images in the host's assets (paths like `sdk/img/x.png`). An image with a
 * compiled nine-patch chunk stretches by it; one without stretches plainly.
 */
object DrawableUtils {

    private const val MAIN_BUTTON = "sdk/img/m_btn_primary_default.png"

    private fun loadBitmap(context: Context, path: String?): Bitmap? {
        if (path.isNullOrEmpty()) return null
        return try {
            context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            LogUtils.w("image not found in assets: $path", e)
            null
        }
    }

    private fun hasChunk(bitmap: Bitmap): Boolean {
        val chunk = bitmap.ninePatchChunk
        return chunk != null && NinePatch.isNinePatchChunk(chunk)
    }

    /** A stretchable background from [path], or null when the image cannot be read. */
    @JvmStatic
    fun createNinePatch(context: Context, path: String?): Drawable? {
        val bitmap = loadBitmap(context, path) ?: return null
        return if (hasChunk(bitmap)) {
            NinePatchDrawable(context.resources, bitmap, bitmap.ninePatchChunk, Rect(), path)
        } else {
            BitmapDrawable(context.resources, bitmap)
        }
    }

    /**
     * The image of [path] stretched to its bounds and clipped to a pill shape: both ends are half
     * circles of radius [height] / 2 (or half the drawn height when [height] is 0).
     */
    @JvmStatic
    @JvmOverloads
    fun createHalfCircleNinePatch(context: Context, path: String?, height: Int = 0): Drawable? {
        val bitmap = loadBitmap(context, path) ?: return null
        return PillDrawable(bitmap, height)
    }

    /**
     * Whether main buttons are drawn as pills: true when the main button image carries no
     * nine-patch chunk, since a plain stretch would distort its rounded ends.
     */
    @JvmStatic
    fun isHalfCircleMainButton(context: Context): Boolean {
        val bitmap = loadBitmap(context, MAIN_BUTTON) ?: return false
        return !hasChunk(bitmap)
    }

    /** The image of [path] scaled to [width] x [height] pixels, or null when it cannot be read. */
    @JvmStatic
    fun getDrawable(context: Context, path: String?, width: Number, height: Number): Drawable? {
        val bitmap = loadBitmap(context, path) ?: return null
        val w = width.toInt().coerceAtLeast(1)
        val h = height.toInt().coerceAtLeast(1)
        val drawable = BitmapDrawable(context.resources, Bitmap.createScaledBitmap(bitmap, w, h, true))
        drawable.setBounds(0, 0, w, h)
        return drawable
    }

    /** A drawable showing [pressed] while pressed and [normal] otherwise. */
    @JvmStatic
    fun newSelector(normal: Drawable?, pressed: Drawable?): StateListDrawable {
        val selector = StateListDrawable()
        if (pressed != null) selector.addState(intArrayOf(android.R.attr.state_pressed), pressed)
        if (normal != null) selector.addState(intArrayOf(), normal)
        return selector
    }

    private class PillDrawable(private val bitmap: Bitmap, private val height: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val path = Path()
        private val rect = RectF()

        override fun draw(canvas: Canvas) {
            val b = bounds
            rect.set(b)
            val h = if (height > 0) min(height, b.height()) else b.height()
            val radius = h / 2f
            path.reset()
            path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            val save = canvas.save()
            canvas.clipPath(path)
            canvas.drawBitmap(bitmap, null, b, paint)
            canvas.restoreToCount(save)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
