/*
 * Toggle view drawn entirely on a canvas: a rounded track, a checked-colour overlay whose opacity
 * follows animateF, and a round thumb that slides with the same value. A click flips isChecked and
 * runs a 150 ms animator that moves animateF toward the new state. setChecked jumps straight to
 * the end state with no animation. When disabled, clicks are ignored and the overlay uses the
 * disabled checked colour.
 */
package com.landaren.combo.ad.consent.nativeui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.torvinor.support.base.UIConfigCenter

class SwitchButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint()
    private val valueAnimator: ValueAnimator

    private var isChecked: Boolean = false

    private var animateF = 0f
    private var disabledCheckedColor = DEFAULT_COLOR_DISABLED_CHECKED
    private var checkedColor = DEFAULT_COLOR_CHECKED
    private var uncheckedColor = DEFAULT_COLOR_UNCHECKED
    private var thumbColor = DEFAULT_COLOR_THUMB
    private var rectF = RectF()

    init {
        valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DURATION
            interpolator = AccelerateDecelerateInterpolator()
            // The animator always runs from 0 to 1, so the listener reverses it when unchecking:
            // at an animated value of 0.3, animateF is 0.3 when turning on and 0.7 when turning
            // off.
            addUpdateListener { animation ->
                animateF =
                    if (isChecked) (animation.animatedValue as Float) else (1 - animation.animatedValue as Float)
                invalidate()
            }
        }
        paint.apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        setOnClickListener {
            if (isDisable) return@setOnClickListener
            // Cancelling and resetting first lets a quick second tap restart the animation from
            // the flipped state.
            valueAnimator.cancel()
            animateF = 0f
            isChecked = !isChecked
            valueAnimator.start()
        }
    }

    fun setChecked(isChecked: Boolean) {
        this.isChecked = isChecked
        animateF = if (isChecked) 1f else 0f
        invalidate()
    }

    fun getChecked(): Boolean {
        return isChecked
    }

    private var isDisable = false

    fun setDisable(isDisable: Boolean) {
        this.isDisable = isDisable
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height is always derived from the width, regardless of the height spec; for example, 100
        // px wide gives 60 px tall.
        setMeasuredDimension(width, (width * HW_RATIO).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 背景
        rectF[0f, 0f, width.toFloat()] = height.toFloat()
        paint.color = uncheckedColor
        canvas.drawRoundRect(rectF, (height / 2).toFloat(), (height / 2).toFloat(), paint)
        // Only the RGB of the chosen colour is kept, and animateF goes into the alpha byte; for
        // example, animateF 0.5 gives alpha 127, so the overlay fades over the unchecked track.
        paint.color = ((255 * animateF).toInt() shl 24) or ((if (isDisable) disabledCheckedColor else checkedColor) and 0xFFFFFF)
        canvas.drawRoundRect(rectF, (height / 2).toFloat(), (height / 2).toFloat(), paint)
        // thumb
        canvas.translate((width - height) * animateF, 0f)
        paint.color = thumbColor
        canvas.drawCircle(
            (height / 2).toFloat(),
            (height / 2).toFloat(),
            (height / 2 - THUMB_RADIUS_OFFSET).toFloat(),
            paint
        )
    }

    companion object {
        private const val HW_RATIO = 0.6f
        private val DEFAULT_COLOR_CHECKED = 0xFFFFFF and UIConfigCenter.Colors.SWITCH_ON_BG
        private val DEFAULT_COLOR_UNCHECKED = UIConfigCenter.Colors.SWITCH_OFF_BG
        private val DEFAULT_COLOR_DISABLED_CHECKED = UIConfigCenter.Colors.SWITCH_ON_BG_D
        private val DEFAULT_COLOR_THUMB = UIConfigCenter.Colors.SWITCH_CIRCLE_ICON
        private const val DURATION = 150L
        private const val THUMB_RADIUS_OFFSET = 4
    }
}
