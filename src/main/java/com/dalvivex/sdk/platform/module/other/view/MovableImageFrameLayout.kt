/*
 * Builds a draggable floating image layer that sits over an activity and switches between a large
 * and a small image size on tap. The constructor reads the screen size, the configured logo
 * position and both image sizes once. It places the layer by margins measured from the screen
 * center and wires one touch listener. Every touch goes first to a gesture detector, whose
 * single-tap callback toggles the size, and then to the down, move and up handlers that drag the
 * layer by its x and y. layoutWidth and layoutHeight hold the current image size that all clamp
 * helpers use, so they must change before any clamp runs.
 */
package com.dalvivex.sdk.platform.module.other.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.GestureDetectorCompat

import com.landaren.platform.utilities.ui.ScreenTools
import com.dalvivex.sdk.platform.config.SdkConfig

@SuppressLint("ViewConstructor")
class MovableImageFrameLayout(activity: Activity, private val notchRect: Rect?) :
    FrameLayout(activity) {

    /**
     * Read once here, so a later rotation or resize is not seen by this instance.
     */
    private val screenWidth = ScreenTools.getScreenWidth(context)
    private val screenHeight = ScreenTools.getScreenHeight(context)

    private var isAutoCloseTimerStarted = false

    /**
     * Layer position and raw finger position captured on ACTION_DOWN. Each move adds the finger's
     * raw delta to the captured position, so the drag does not drift.
     */
    private var initialX = 0f
    private var initialY = 0f
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    /**
     * Size of the image as currently shown. It starts at the large size and is switched by
     * toggleImageViewSelection.
     */
    private var layoutWidth: Int
    private var layoutHeight: Int

    private var removeAutoCloseTimer = false
    private var view: View
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    private var vietnamImageView: ImageView
    private lateinit var mDetector: GestureDetectorCompat
    private val maxVietnamImageViewDimensions: DrawableDimensions
    private val minVietnamImageViewDimensions: DrawableDimensions
    private lateinit var switchVisibilityRunnable: Runnable

    init {
        view = this
        val sdkConfig = SdkConfig.getInstance()
        val twoLevelWidth = sdkConfig.initConfig.logoWidth
        val twoLevelHeight = sdkConfig.initConfig.logoHeight
        vietnamImageView = VietnamImageView(context)
        maxVietnamImageViewDimensions = (vietnamImageView as VietnamImageView).getMaxDimensions()
        minVietnamImageViewDimensions = (vietnamImageView as VietnamImageView).getMinDimensions()
        layoutWidth = maxVietnamImageViewDimensions.getWidth()
        layoutHeight = maxVietnamImageViewDimensions.getHeight()
        addView(vietnamImageView)
        // logoWidth and logoHeight are used as percentages of the screen and turned into an offset
        // from the center. For example, screen width 1080 and logoWidth 80 give 80*1080/100 - 540
        // = 324 px right of center, before clamping.
        val initialLeft =
            coerceInitialPositionInScreenWidth(twoLevelWidth * screenWidth / 100 - screenWidth / 2)
        val initialTop =
            coerceInitialPositionInScreenHeight(twoLevelHeight * screenHeight / 100 - screenHeight / 2)
        val initialLayoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        // Only the left and top margins are set, so with CENTER gravity they shift the layer away
        // from the center by the clamped offsets.
        initialLayoutParams.setMargins(initialLeft, initialTop, 0, 0)
        this.layoutParams = initialLayoutParams
        // When run, it clears the timer flag and returns a selected (small) image to its large
        // size.
        switchVisibilityRunnable = Runnable {
            isAutoCloseTimerStarted = false
            if (vietnamImageView.isSelected) {
                toggleImageViewSelection(view)
            }
        }
        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return handleSingleTapUp(view)
            }
        }
        mDetector = GestureDetectorCompat(context, gestureListener)
        // The detector sees every event before the switch, so a tap both toggles the size and runs
        // the down and up handlers. Returning true from ACTION_DOWN keeps the later move and up
        // events coming to this listener.
        setOnTouchListener { v: View, event: MotionEvent ->
            mDetector.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> return@setOnTouchListener handleActionDown(
                    v,
                    event
                )

                MotionEvent.ACTION_MOVE -> return@setOnTouchListener handleActionMove(
                    event,
                    v
                )

                MotionEvent.ACTION_UP -> return@setOnTouchListener handleActionUp()
            }
            false
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    private fun handleActionDown(viewA: View, eventA: MotionEvent): Boolean {
        // The pressed look is shown only while the image is not selected.
        vietnamImageView.isPressed = !vietnamImageView.isSelected
        initialX = viewA.x
        initialY = viewA.y
        initialTouchX = eventA.rawX
        initialTouchY = eventA.rawY
        if (isAutoCloseTimerStarted) {
            removeAutoCloseTimer = true
        }
        return true
    }

    private fun handleActionMove(eventA: MotionEvent, viewA: View): Boolean {
        val moveX = eventA.rawX - initialTouchX
        val moveY = eventA.rawY - initialTouchY
        // The new position is clamped against the current size. For example, a screen 1080 wide
        // and an image 120 wide keep x within 0..960.
        val x = coerceInScreenWidth(initialX + moveX)
        val y = coerceInScreenHeight(initialY + moveY)
        viewA.x = x
        viewA.y = y
        viewA.requestLayout()
        viewA.invalidate()
        return true
    }

    private fun handleActionUp(): Boolean {
        vietnamImageView.isPressed = false
        if (isAutoCloseTimerStarted && removeAutoCloseTimer) {
            removeAutoCloseTimer = false
        }
        return true
    }

    private fun handleSingleTapUp(viewA: View): Boolean {
        toggleImageViewSelection(viewA)
        // The first tap sets the timer flag, and later taps leave it set until
        // switchVisibilityRunnable clears it.
        if (!isAutoCloseTimerStarted) {
            isAutoCloseTimerStarted = true
        }
        return true
    }

    private fun toggleImageViewSelection(viewA: View) {
        // The image is hidden while its size changes and shown again in the posted block, after
        // the new size is laid out.
        vietnamImageView.alpha = 0f
        vietnamImageView.isSelected = !vietnamImageView.isSelected
        val layoutParams = vietnamImageView.layoutParams as LayoutParams
        // Selected means the small, fixed size. Unselected goes back to wrap content, centered,
        // with the large size recorded for the clamps.
        if (vietnamImageView.isSelected) {
            layoutWidth = minVietnamImageViewDimensions.getWidth()
            layoutHeight = minVietnamImageViewDimensions.getHeight()
            layoutParams.width = layoutWidth
            layoutParams.height = layoutHeight
        } else {
            layoutWidth = maxVietnamImageViewDimensions.getWidth()
            layoutHeight = maxVietnamImageViewDimensions.getHeight()
            layoutParams.width = LayoutParams.WRAP_CONTENT
            layoutParams.height = LayoutParams.WRAP_CONTENT
            layoutParams.gravity = Gravity.CENTER
        }
        vietnamImageView.layoutParams = layoutParams
        // Posted so it runs after the resize is applied. The position is clamped again against the
        // new layoutWidth and layoutHeight, since growing near an edge could push the layer off
        // screen.
        viewA.post {
            viewA.x = coerceInScreenWidth(viewA.x)
            viewA.y = coerceInScreenHeight(viewA.y)
            vietnamImageView.alpha = 1f
            viewA.requestLayout()
            viewA.invalidate()
        }
    }

    private fun coerceInScreenWidth(viewWidthA: Float): Float {
        return try {
            // With a notch the range narrows again: a screen 1080 wide, a notch 100 wide and an
            // image 120 wide give 100..860. If that range is empty, coerceIn throws and the catch
            // returns 0.
            val result = viewWidthA.coerceIn(0f, screenWidth - layoutWidth.toFloat())
            notchRect?.let {
                result.coerceIn(
                    it.width().toFloat(),
                    (screenWidth - it.width() - layoutWidth).toFloat()
                )
            } ?: result
        } catch (e: Throwable) {
            0f
        }
    }

    private fun coerceInScreenHeight(viewHeightA: Float): Float {
        return try {
            // Same clamping as the width helper, using the notch height on the vertical axis.
            val result = viewHeightA.coerceIn(0f, screenHeight - layoutHeight.toFloat())
            notchRect?.let {
                result.coerceIn(
                    it.height().toFloat(),
                    (screenHeight - it.height() - layoutHeight).toFloat()
                )
            } ?: result
        } catch (e: Throwable) {
            0f
        }
    }

    /**
     * 根据初始化的top和left参数坐标，计算view居中后的新参数坐标
     * @param leftA 左间距
     * @return view能够居中的距离
     */
    private fun coerceInitialPositionInScreenWidth(leftA: Int): Int {
        // Offsets here are measured from the screen center, so the limits are half the screen
        // minus half the image. This helper has no try block, so an empty notch range throws out
        // of the constructor.
        val result =
            leftA.coerceIn(-screenWidth / 2 + layoutWidth / 2, screenWidth / 2 - layoutWidth / 2)
        return notchRect?.let {
            result.coerceIn(
                -screenWidth / 2 + it.width(),
                screenWidth / 2 - it.width() - layoutWidth
            )
        } ?: result
    }

    /**
     * 根据初始化的top和left参数坐标，计算view居中后的新参数坐标
     * @param top 顶部间距
     * @return view能够居中的距离
     */
    private fun coerceInitialPositionInScreenHeight(top: Int): Int {
        val result =
            top.coerceIn(-screenHeight / 2 + layoutHeight / 2, screenHeight / 2 - layoutHeight / 2)
        return notchRect?.let {
            result.coerceIn(
                -screenHeight / 2 + it.height(),
                screenHeight / 2 - it.height() - layoutHeight
            )
        } ?: result
    }
}
