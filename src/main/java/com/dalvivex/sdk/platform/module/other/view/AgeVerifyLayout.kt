/*
 * Builds the body of the age-verification dialog: a scrollable tip text above a row with a cancel
 * button on the left and a confirm button on the right. getContentView sizes and skins the parent,
 * then builds the tip with createTip and the button row with createBottomView. createBottomView
 * stores both buttons in btCancel and btMainStyle, so setCancelListener and setMainStyleListener
 * only attach handlers after the content view has been built. Sizes come from getPx and from
 * getDesignPx, which scales values from a 750-unit design to the shorter side of the screen.
 */
package com.dalvivex.sdk.platform.module.other.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.MainStyleButton
import com.landaRen.support.utils.DrawableUtils
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.views.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import kotlin.math.min

class AgeVerifyLayout(activity: Activity, ageEntity: AgeEntity) :
    SimpleLayout(activity, OSTools.getString("account_age_verify_title"), false, ViewGroup.LayoutParams.WRAP_CONTENT, false, false, ageEntity) {

    /**
     * Resource map that SdkConfig holds under this class's fully qualified name. It stays null
     * when SdkConfig has no entry for that name.
     */
    @JvmField
    var gameResource: Map<String, String>? = null

    /**
     * Set by createBottomView and null until then, so setMainStyleListener does nothing if it is
     * called earlier.
     */
    var btMainStyle: MainStyleButton? = null

    /**
     * Set by createBottomView and null until then, so setCancelListener does nothing if it is
     * called earlier.
     */
    var btCancel: Button? = null

    override fun getContentView(vararg exts: Any?): View {
        // Expects the first extra argument to be an AgeEntity. An empty exts throws an index
        // error, and any other type throws ClassCastException.
        val ageEntity: AgeEntity = exts[0] as AgeEntity
        val sdkConfig: SdkConfig = SdkConfig.getInstance()
        gameResource = sdkConfig.gameResource[javaClass.name]
        val bgDrawable: Drawable? = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png"))
        if (bgDrawable != null) {
            parent.background = bgDrawable
        }
        // The width is 1.1 times getPx(570), truncated to an Int. parent.layoutParams must already
        // be set, or this line throws.
        parent.layoutParams.width = ((getPx(570) * 1.1).toInt())
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val lPara = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // If the shorter side of the screen is 1080 px, getDesignPx(40) gives 40 / 750 * 1080 =
        // 57.6, which truncates to 57.
        lPara.leftMargin = getDesignPx(40)
        lPara.rightMargin = getDesignPx(40)
        lPara.topMargin = getDesignPx(10)
        lPara.bottomMargin = getDesignPx(40)
        layout.layoutParams = lPara
        val scrollView = ScrollView(context)
        scrollView.isVerticalScrollBarEnabled = false
        val scrollViewParam = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        scrollViewParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        scrollView.layoutParams = scrollViewParam
        // The tip text comes from AgeValidator and depends on ageGateTime. Wrapping it in the
        // ScrollView keeps a long tip inside the dialog.
        scrollView.addView(createTip(context, AgeValidator.getValidationTips(ageEntity.ageGateTime))) //警告框
        layout.addView(scrollView)
        layout.addView(createBottomView(context))
        return layout
    }

    private fun createTip(context: Context, tipText: CharSequence): TextView {
        val tv = TextView(context)
        tv.text = tipText
        tv.setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        // The size unit is raw pixels, so getPx's result is applied without further scaling. It is
        // enlarged by 1.1, like the other texts in this layout.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_24) * 1.1f)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = getPx(20)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        tv.layoutParams = layoutParams
        return tv
    }

    /**
     * 底部双按钮
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createBottomView(context: Context): RelativeLayout {
        val relativeLayout = RelativeLayout(context)
        // The row has a fixed height of getPx(76). Both buttons use MATCH_PARENT height, so they
        // fill the row.
        val relLayPara = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getPx(76))
        relLayPara.topMargin = getPx(40)
        relativeLayout.layoutParams = relLayPara
        val tvCancel = Button(context)
        tvCancel.id = R.id.button_oversea_two_bt_cancel
        val layoutParams = RelativeLayout.LayoutParams(getPx(230), RelativeLayout.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        tvCancel.layoutParams = layoutParams
        tvCancel.text = OSTools.getString("combo_platform_cancel")
        tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_28) * 1.1f)
        tvCancel.setTextColor(UIConfigCenter.Colors.BTN_TEXT_SECONDARY)
        tvCancel.setPadding(0, 0, 0, 0)
        relativeLayout.addView(tvCancel)
        // The selector switches between the default and pressed nine-patch images, which gives the
        // cancel button visible press feedback.
        val cancelBtnDrawable: Drawable? = DrawableUtils.newSelector(
            DrawableUtils.createNinePatch(this.context, com.torvinor.support.base.Icon.getIcon("sdk/img/m_btn_secondary_default.png")),
            DrawableUtils.createNinePatch(this.context, com.torvinor.support.base.Icon.getIcon("sdk/img/m_btn_secondary_pressed.png"))
        )
        tvCancel.setBackgroundDrawable(cancelBtnDrawable)
        btCancel = tvCancel
        // Clearing stateListAnimator removes the default Button press elevation animation. The
        // version check is needed because the property only exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvCancel.stateListAnimator = null
        }
        val tvOk = MainStyleButton(context)
        tvOk.id = R.id.button_oversea_two_bt_confirm
        val layoutParams2 = RelativeLayout.LayoutParams(getPx(230), RelativeLayout.LayoutParams.MATCH_PARENT)
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        tvOk.layoutParams = layoutParams2
        tvOk.text = OSTools.getString("next")
        tvOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_28) * 1.1f)
        tvOk.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
        if (SDKInfo.isNap()) {
            // The text turns dark on press and white on release. The listener returns false, so
            // the event still reaches normal handling and clicks still fire.
            tvOk.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    tvOk.setTextColor(Color.parseColor("#333333"))
                } else if (event.action == MotionEvent.ACTION_UP) {
                    tvOk.setTextColor(Color.WHITE)
                }
                false
            }
        }
        relativeLayout.addView(tvOk)
        btMainStyle = tvOk
        return relativeLayout
    }

    /**
     * 传入原始像素，会转换为妥协后的尺寸
     */
    fun getDesignPx(px: Int): Int {
        val windowService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // getRealMetrics measures the full display, including system bar areas. Taking min() of
        // width and height gives the same result in portrait and landscape.
        windowService.defaultDisplay.getRealMetrics(metrics)
        return (px / 750f * min(metrics.widthPixels, metrics.heightPixels)).toInt()
    }

    /**
     * 设置确认按钮监听器
     */
    fun setMainStyleListener(onClickListener: View.OnClickListener) {
        // The null check covers calls made before createBottomView has run. In that case the
        // listener is dropped and not stored.
        if (btMainStyle != null) {
            btMainStyle?.setOnClickListener(onClickListener)
        }
    }

    /**
     * 设置取消按钮监听器
     */
    fun setCancelListener(onClickListener: View.OnClickListener) {
        // Same rule as setMainStyleListener: before the content view exists, btCancel is null and
        // nothing is attached.
        if (btCancel != null) {
            btCancel?.setOnClickListener(onClickListener)
        }
    }
}
