/*
 * Builds the age-gate content that asks for a parent's consent by email: a description text in a
 * scroll view, a read-only row showing the parent email, a send/resend button with a per-second
 * cooldown, and a detail text. getContentView adds these sections in order and keeps the button in
 * btMainStyle, which both the countdown handler and setMainStyleListener act on. The remaining
 * seconds live in the companion field time, so all instances share them, and a main-looper Handler
 * ticks them down until detach removes its pending message. Each method first asks m__m whether
 * its index is redirected and, if so, returns what invocationDispatch gives instead of running its
 * own body.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.module.pay.agegate.base.MaxHeightScrollView

/**
 * 年龄限制 - 家长邮箱同意
 */
class AgeParentConsentLayout(
    activity: Activity,
    coolDown: Int,
    parentEmail: String
) : SimpleLayout(
    activity,
    OSTools.getString("payment_age_gate_consent_title"),
    false,
    ViewGroup.LayoutParams.WRAP_CONTENT,
    true,
    false,
    coolDown,
    parentEmail
) {

    /**
     * Created by the first startTiming call and reused by later calls. It is cleared in
     * onDetachedFromWindow, so no tick is left queued after detach.
     */
    private var mTimeHandler: Handler? = null

    /**
     * Assigned only in createButton. Until then it is null, so countdown ticks and
     * setMainStyleListener change nothing.
     */
    private var btMainStyle: MainStyleButton? = null

    /**
     * Refilled on every getContentView from SdkConfig's gameResource map, keyed by this class's
     * full name. It is null when that map has no entry for the name.
     */
    var gameResource: MutableMap<String, String>? = null

    override fun getContentView(vararg exts: Any?): View {
        if (m__m?.isRedirect(0) == true) {
            return m__m?.invocationDispatch(0, this, exts) as View;
        }
        // exts must hold coolDown and then parentEmail, in the same order as the last two
        // arguments handed to SimpleLayout. Any other type at either position makes the cast
        // throw.
        val coolDown: Int = exts[0] as Int
        val parentEmail = exts[1] as String
        gameResource = SdkConfig.getInstance().gameResource[javaClass.name]
        // The background is replaced only when the nine-patch loads. Otherwise the parent keeps
        // whatever background it already had.
        val instance: Drawable? = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png"))
        if (instance != null) {
            parent.background = instance
        }
        parent.id = R.id.layout_oversea_age_gate_email_input
        val llContent = LinearLayout(context)
        llContent.orientation = LinearLayout.VERTICAL
        val flParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Margins are design pixels. On a 1080px short side, 40 becomes 40 / 750 * 1080 = 57.6,
        // truncated to 57px.
        flParams.leftMargin = getDesignPx(40)
        flParams.rightMargin = getDesignPx(40)
        flParams.topMargin = getDesignPx(10)
        flParams.bottomMargin = getDesignPx(40)
        llContent.layoutParams = flParams

        // The size is design-scaled like the margins, so 180 becomes 259px on a 1080px short side.
        val scroll = MaxHeightScrollView(context, getDesignPx(180))
        scroll.setVerticalScrollBarEnabled(false)
        val scrollParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        scrollParams.topMargin = getDesignPx(10)
        scrollParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        scroll.setLayoutParams(scrollParams)
        // The order of the addView calls sets the vertical order: description, email row, button,
        // then the detail text.
        scroll.addView(createDateTips())
        llContent.addView(scroll)
        llContent.addView(createEmailLayout(parentEmail))
        llContent.addView(createButton(coolDown))
        llContent.addView(createViewDetail())
        return llContent
    }

    private fun createDateTips(): TextView? {
        if (m__m?.isRedirect(1) == true) {
            return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as TextView?;
        }
        val tvDateTips = WordWrapTextView(context)
        tvDateTips.id = R.id.text_oversea_age_gate_email_input_description
        tvDateTips.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvDateTips.setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        tvDateTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_26).toFloat())
        tvDateTips.text = OSTools.getString("payment_age_gate_consent_description")
        tvDateTips.gravity = Gravity.START
        return tvDateTips
    }

    private fun createEmailLayout(parentEmail: String): LinearLayout? {
        if (m__m?.isRedirect(2) == true) {
            return m__m?.invocationDispatch(2, this, parentEmail) as LinearLayout?;
        }
        val llEmailLayout = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.topMargin = getDesignPx(30)
        llEmailLayout.id = R.id.input_oversea_age_gate_email_input_email
        llEmailLayout.layoutParams = layoutParams
        llEmailLayout.background = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_info_bg_default.png"))
        llEmailLayout.orientation = LinearLayout.HORIZONTAL

        val ivEmailIcon = ImageView(context)
        val iconLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        iconLayoutParams.gravity = Gravity.CENTER_VERTICAL
        iconLayoutParams.leftMargin = getDesignPx(20)
        ivEmailIcon.layoutParams = iconLayoutParams
        ivEmailIcon.setImageDrawable(DrawableUtils.getDrawable(context, Icon.getIconPath("sdk/img/login_method_email_default.png"), getDesignPx(50), getDesignPx(50)))
        llEmailLayout.addView(ivEmailIcon)

        val tvEmailInput = WordWrapTextView(context)
        // A width of 0 with weight 1 lets the email text take all the row width left beside the
        // icon.
        val inputLayoutParams = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f
        )
        inputLayoutParams.gravity = Gravity.CENTER_VERTICAL
        inputLayoutParams.leftMargin = getDesignPx(20)
        inputLayoutParams.rightMargin = getDesignPx(20)

        tvEmailInput.layoutParams = inputLayoutParams
        tvEmailInput.maxLines = 3
        tvEmailInput.gravity = Gravity.START
        // An empty parentEmail leaves the text unset rather than assigning an empty string.
        if (parentEmail.isNotEmpty()){
            tvEmailInput.text = parentEmail
        }
        tvEmailInput.setPadding(0, getDesignPx(20), 0, getDesignPx(20))
        tvEmailInput.setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
        tvEmailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_26).toFloat())
        // With no key listener the text cannot be edited, so the row only displays the email.
        tvEmailInput.keyListener = null

        llEmailLayout.addView(tvEmailInput)

        return llEmailLayout
    }

    /**
     * Wraps the button in a full-width row, sized with getPx rather than getDesignPx. It also
     * stores the button in btMainStyle, which the countdown and setMainStyleListener rely on.
     */
    private fun createButton(coolDown: Int): LinearLayout? {
        if(m__m?.isRedirect(3) == true){
            return m__m?.invocationDispatch(3,this,coolDown) as LinearLayout?;
        }
        val llButtonLayout = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPx(80))

        layoutParams.topMargin = getDesignPx(40)
        llButtonLayout.layoutParams = layoutParams
        // When coolDown is non-zero, createResendButton has already queued the first tick through
        // startTiming. That tick is handled later on the main looper, so when the view is built on
        // the main thread, btMainStyle is set by the time it runs.
        btMainStyle = createResendButton(coolDown)
        btMainStyle?.id = R.id.button_oversea_age_gate_email_input_confirm
        llButtonLayout.addView(btMainStyle)
        return llButtonLayout
    }

    private fun createResendButton(coolDown: Int): MainStyleButton? {
        if (m__m?.isRedirect(4) == true) {
            return m__m?.invocationDispatch(4, this, coolDown) as MainStyleButton?;
        }
        val btnConfirm = MainStyleButton(context)
        btnConfirm.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        // Only exactly zero shows the enabled send button right away. A negative value also goes
        // to startTiming, where the first tick finds time not above 0 and shows the enabled resend
        // button.
        if (coolDown == 0) {
            btnConfirm.text = OSTools.getString("payment_age_gate_send_btn")
            btnConfirm.isEnabled = true
            btnConfirm.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
            btnConfirm.background = if (DrawableUtils.isHalfCircleMainButton(context)) DrawableUtils.createHalfCircleNinePatch(
                context,
                "sdk/img/m_btn_primary_default.png",
                getPx(76)
            ) else DrawableUtils.createNinePatch(
                context,
                "sdk/img/m_btn_primary_default.png"
            )
        } else {
            startTiming(coolDown)
        }
        return btnConfirm
    }

    /**
     * Restarts the countdown by writing coolDown into the shared time and queuing one tick. Each
     * tick then reschedules itself every 1000 ms until time runs out.
     */
    fun startTiming(coolDown: Int) {
        if (m__m?.isRedirect(5) == true) {
            m__m?.invocationDispatch(5, this, coolDown)
            return
        }
        // time belongs to the companion, so a countdown started from one instance sets the value
        // that every instance's handler reads.
        time = coolDown
        if (mTimeHandler == null) mTimeHandler = Handler(
            Looper.getMainLooper(),
            object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    // Trace with coolDown 3: the ticks at 0 s, 1 s and 2 s show 3, 2 and 1 with
                    // the button disabled, leaving time at 0. The tick at 3 s takes the else
                    // branch, re-enables the button with the resend text and sets time to 60.
                    if (time > 0) {
                        btMainStyle?.text = StringUtils.safeFormat(
                            OSTools.getString("payment_age_gate_resend_btn_countdown"),
                            time
                        )
                        btMainStyle?.isEnabled = false
                        btMainStyle?.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY_DEFAULT)
                        btMainStyle?.background = if (DrawableUtils.isHalfCircleMainButton(context)) DrawableUtils.createHalfCircleNinePatch(
                            context,
                            "sdk/img/m_btn_primary_disable.png",
                            getPx(76)
                        ) else DrawableUtils.createNinePatch(context, "sdk/img/m_btn_primary_disable.png")
                        // The next tick is queued before the decrement, so the shown number is the
                        // value time had when this tick began.
                        mTimeHandler?.sendEmptyMessageDelayed(0, 1000)
                        time--
                    } else {
                        btMainStyle?.text = OSTools.getString("payment_age_gate_resend_btn")
                        btMainStyle?.isEnabled = true
                        btMainStyle?.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
                        btMainStyle?.background = if (DrawableUtils.isHalfCircleMainButton(context)) DrawableUtils.createHalfCircleNinePatch(
                            context,
                            "sdk/img/m_btn_primary_default.png",
                            getPx(76)
                        ) else DrawableUtils.createNinePatch(
                            context,
                            "sdk/img/m_btn_primary_default.png"
                        )
                        // This puts time back at its initial 60. startTiming overwrites it with
                        // its own argument on the next start anyway.
                        time = 60
                    }
                    // Returning false lets the Handler's own handleMessage run too, which does
                    // nothing on a plain Handler.
                    return false
                }
            }
        )
        // The tick is queued rather than run inline, so the first update happens after the current
        // main-thread work finishes.
        mTimeHandler?.sendEmptyMessage(0)
    }

    /**
     * Attaches the click listener to the send/resend button. Called before createButton has run,
     * it does nothing because btMainStyle is still null.
     */
    fun setMainStyleListener(listener: View.OnClickListener) {
        if (m__m?.isRedirect(6) == true) {
            m__m?.invocationDispatch(6, this, listener)
            return
        }

        btMainStyle?.setOnClickListener(listener)
    }

    private fun createViewDetail(): TextView? {
        if(m__m?.isRedirect(7) == true){
            return m__m?.invocationDispatch(7,this, *ArrayHelper.EMPTY) as TextView?;
        }
        val tvViewDetail = WordWrapTextView(context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = getDesignPx(10)
        tvViewDetail.layoutParams = layoutParams
        tvViewDetail.id = R.id.button_oversea_age_gate_email_input_view_detail
        tvViewDetail.setTextColor(UIConfigCenter.Colors.BODY_TEXT)
        tvViewDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_22).toFloat())
        tvViewDetail.isClickable = true
        tvViewDetail.text = OSTools.getString("payment_age_gate_email_resend_instruct")
        tvViewDetail.gravity = Gravity.CENTER_HORIZONTAL
        tvViewDetail.setOnClickListener { v: View? -> }
        return tvViewDetail
    }


    /**
     * Scales a value from the 750px design width to the shorter side of the real screen.
     */
    fun getDesignPx(value: Int): Int {
        if (m__m?.isRedirect(8) == true) {
            return m__m?.invocationDispatch(8, this, value) as Int;
        }
        // The real metrics include the system bars. Taking the smaller of width and height keeps
        // the result the same in portrait and landscape.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = wm.defaultDisplay
        val metrics = DisplayMetrics()
        d.getRealMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val displayWidth = Math.min(width, height)
        // Because DESIGN_WIDTH is a Float, the division is not integer division. Trace: value 26
        // on a 720px short side gives 26 / 750 * 720 = 24.96, which toInt truncates to 24.
        return (value / DESIGN_WIDTH * displayWidth).toInt()
    }

    override fun onDetachedFromWindow() {
        if(m__m?.isRedirect(9) == true){
            m__m?.invocationDispatch(9,this,*ArrayHelper.EMPTY)
            return
        }
        super.onDetachedFromWindow()
        // Only the pending tick for this handler is removed. The shared time keeps whatever value
        // it had reached, and a later startTiming overwrites it.
        if (mTimeHandler != null) {
            mTimeHandler?.removeMessages(0)
            mTimeHandler = null
        }
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null

        /**
         * Remaining seconds of the cooldown, shared by every instance and changed only on the main
         * looper by startTiming and the tick handler.
         */
        @JvmField
        var time = 60

        /**
         * The width, in pixels, of the reference layout that getDesignPx scales from.
         */
        private const val DESIGN_WIDTH = 750f
    }
}
