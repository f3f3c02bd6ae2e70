/*
 * Builds the content of a dialog as a scrollable column of text strings, which are looked up by
 * key through OSTools.getString. getContentView sets up the outer frame and scroll view, then
 * calls createDetailView, which stacks rows from createTitleLine, createDetailLine and
 * createBottomTips in a fixed order. Every margin, padding and text size goes through getDesignPx,
 * so the layout scales with the screen's short side. Each method first checks the shared static
 * m__m hook, and when that hook claims the method's index, it returns its result instead of
 * running the body.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.view

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.DrawableUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.constants.Icon
import kotlin.math.min

/**
 * Dialog built on SimpleLayout. The title string, the WRAP_CONTENT value and the boolean flags are
 * handed to the superclass unchanged, and this class supplies only the body view.
 */
class AgeViewDetailLayout(activity: Activity) : SimpleLayout(
    activity,
    OSTools.getString("payment_age_gate_email_process_title"), true,
    WindowManager.LayoutParams.WRAP_CONTENT, false, false
) {

    override fun getContentView(): View {
        // When m__m is set and isRedirect reports true for index 0, invocationDispatch supplies
        // the returned view and none of the code below runs. The other methods follow the same
        // pattern with their own index.
        m__m?.let {
            if (it.isRedirect(0)) return it.invocationDispatch(0, this, *ArrayHelper.EMPTY) as View
        }
        // The nine-patch is applied to the parent only when creation returns non-null, so a
        // missing image leaves the parent's current background in place.
        val background =
            DrawableUtils.createNinePatch(
                context,
                Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png")
            )
        background?.let { parent.setBackground(background) }
        parent.id = R.id.layout_oversea_age_gate_email_input
        val rootLayout = LinearLayout(context)
        rootLayout.orientation = LinearLayout.VERTICAL
        // -1 is MATCH_PARENT for both width and height. The margins are in 750-wide design units
        // and are converted to pixels by getDesignPx.
        val rootLayoutParams = LinearLayout.LayoutParams(-1, -1)
        rootLayoutParams.leftMargin = getDesignPx(40)
        rootLayoutParams.rightMargin = getDesignPx(40)
        rootLayoutParams.topMargin = getDesignPx(10)
        rootLayoutParams.bottomMargin = getDesignPx(40)
        rootLayout.layoutParams = rootLayoutParams
        // The scroll view wraps its content height, so short text does not stretch it, and longer
        // text scrolls with no visible bar.
        val scrollView = ScrollView(context)
        scrollView.isVerticalScrollBarEnabled = false
        val scrollViewParam = RelativeLayout.LayoutParams(-1, -2)
        scrollViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
        scrollView.layoutParams = scrollViewParam
        val scrollViewBgDrawable =
            DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_info_bg_default.png"))
        scrollView.background = scrollViewBgDrawable
        // ScrollView takes a single direct child, so all the text rows are gathered into the one
        // column returned by createDetailView.
        scrollView.addView(createDetailView())
        rootLayout.addView(scrollView)
        return rootLayout
    }

    /**
     * Builds the vertical text column in a fixed order: the first title, three bullet lines, the
     * second title, one bullet line, then the bottom tip. Reordering these addView calls reorders
     * what the user reads.
     */
    private fun createDetailView(): LinearLayout {
        m__m?.let {
            if (it.isRedirect(1)) return it.invocationDispatch(1, this, *ArrayHelper.EMPTY) as LinearLayout
        }
        val layout = LinearLayout(context)
        val layoutParam = LinearLayout.LayoutParams(-1, -2)
        layoutParam.leftMargin = getDesignPx(20)
        layoutParam.rightMargin = getDesignPx(20)
        layoutParam.topMargin = getDesignPx(15)
        layoutParam.bottomMargin = getDesignPx(20)
        layout.layoutParams = layoutParam
        layout.id = R.id.text_oversea_age_gate_email_input_description
        layout.orientation = LinearLayout.VERTICAL

        layout.addView(createTitleLine(OSTools.getString("payment_age_gate_email_process_parent_title")))

        layout.addView(createDetailLine(OSTools.getString("payment_age_gate_email_process_parent_text1")))

        layout.addView(createDetailLine(OSTools.getString("payment_age_gate_email_process_parent_text2")))

        layout.addView(createDetailLine(OSTools.getString("payment_age_gate_email_process_parent_text3")))

        layout.addView(createTitleLine(OSTools.getString("payment_age_gate_email_process_teen_title")))

        layout.addView(createDetailLine(OSTools.getString("payment_age_gate_email_process_teen_text1")))

        layout.addView(createBottomTips(OSTools.getString("payment_age_gate_email_process_bottom_text")))
        return layout
    }

    /**
     * A full-width, wrapping title row in the title colour. Its text size is the same scaled
     * Text.SIZE_24 that the bullet and tip rows use, so only colour and layout tell titles apart.
     */
    private fun createTitleLine(displayText: String): TextView {
        m__m?.let {
            if (it.isRedirect(2)) return it.invocationDispatch(
                2, this,
                displayText
            ) as TextView
        }
        val view = WordWrapTextView(context)
        val layout = LinearLayout.LayoutParams(-1, -2)
        view.layoutParams = layout
        view.text = displayText
        view.gravity = Gravity.START
        val textColor: Int = UIConfigCenter.Colors.TITLE_TEXT
        view.setTextColor(textColor)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_24).toFloat())
        return view
    }

    /**
     * A horizontal row with a fixed bullet glyph on the left and the wrapping text on the right,
     * both in the subtitle colour.
     */
    private fun createDetailLine(displayText: String): LinearLayout {
        m__m?.let {
            if (it.isRedirect(3)) return it.invocationDispatch(
                3, this,
                displayText
            ) as LinearLayout
        }
        val layout = LinearLayout(context)
        val layoutParam = LinearLayout.LayoutParams(-1, -2)
        layout.layoutParams = layoutParam
        layout.orientation = LinearLayout.HORIZONTAL

        val pointTv = TextView(context)
        val pointParam = LinearLayout.LayoutParams(-2, -2)
        pointParam.leftMargin = getDesignPx(5)
        pointParam.rightMargin = getDesignPx(5)
        pointTv.layoutParams = pointParam
        pointTv.setPadding(
            getDesignPx(2),
            getDesignPx(2),
            getDesignPx(2),
            getDesignPx(2)
        )
        pointTv.text = "•"
        pointTv.gravity = Gravity.START
        pointTv.setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        pointTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_24).toFloat())
        layout.addView(pointTv)
        val detailTv = WordWrapTextView(context)
        // Width 0 with weight 1 makes the text take whatever width the bullet leaves, so long text
        // wraps under itself and does not push the bullet off or overflow the row.
        val detailParam = LinearLayout.LayoutParams(0, -2, 1f)
        detailTv.layoutParams = detailParam
        detailTv.text = displayText
        detailTv.gravity = Gravity.START
        detailTv.setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        detailTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_24).toFloat())
        layout.addView(detailTv)
        return layout
    }

    /**
     * The closing note of the column. The 15-unit top margin separates it from the last bullet
     * line, and it uses the CIPHER_TEXT colour.
     */
    private fun createBottomTips(displayText: String): TextView {
        m__m?.let {
            if (it.isRedirect(4)) return it.invocationDispatch(
                4, this,
                displayText
            ) as TextView
        }
        val view = WordWrapTextView(context)
        val layout = LinearLayout.LayoutParams(-1, -2)
        layout.topMargin = getDesignPx(15)
        view.layoutParams = layout
        view.text = displayText
        view.gravity = Gravity.START
        view.setTextColor(UIConfigCenter.Colors.CIPHER_TEXT)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_24).toFloat())
        return view
    }

    /**
     * Converts a size given against a 750-pixel design width into real pixels on the device's
     * shorter screen side. For example, 40 on a 1080x2340 screen gives 40 / 750 * 1080 = 57.6,
     * which toInt truncates to 57. The display is queried again on every call.
     */
    fun getDesignPx(px: Int): Int {
        m__m?.let {
            if (it.isRedirect(5)) return it.invocationDispatch(
                5, this,
                px
            ) as Int
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val outMetrics = DisplayMetrics()
        //使用display.getRealMetrics()取得的height、width是包含状态栏和虚拟导航键在内的真实大小。
        //而display.getMetrics()或者display.get Width()取得的值是不包含虚拟导航键的。
        //也就是说虚拟导航键下方对用户不可见的部分的宽高是包含在display.getRealXXX()
        display.getRealMetrics(outMetrics)
        // Using the shorter side keeps results the same in portrait and landscape.
        val min = min(outMetrics.widthPixels, outMetrics.heightPixels)
        // 以750为设计宽度，按屏幕短边换算
        return (px / 750f * min).toInt()
    }

    /**
     * m__m is null unless it is assigned elsewhere, and while it is null every method here runs
     * its own body.
     */
    companion object {
        @kotlin.jvm.JvmField
        var m__m: RuntimeDirector? = null
    }
}
