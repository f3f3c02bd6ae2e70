/*
 * Builds the content of an age-gate dialog that shows a description, the parent's email address, a
 * send/resend button and an instruction line, and runs a cooldown on the button before another
 * send is allowed. getContentView reads the cooldown seconds and the email from its varargs in
 * that order and builds the rows top to bottom. A nonzero cooldown starts startTiming, which ticks
 * once per second on the main looper and keeps the remaining seconds in the companion field time,
 * so all instances share it. Detaching the view cancels pending ticks.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.view

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter.Colors
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.module.pay.agegate.base.MaxHeightScrollView
import kotlin.math.min

/**
 * 年龄门槛 邮件重发
 */
class AgeEmailResendLayout(activity: Activity, coolDown: Int, parentEmail: String) :
    SimpleLayout(activity, OSTools.getString("payment_age_gate_email_resend_title"), false, -2, true, false, coolDown, parentEmail) {

    /**
     * Created lazily by the first startTiming and reused by later calls; set back to null on
     * detach so the next startTiming builds a fresh one.
     */
    private var mTimeHandler: Handler? = null

    /**
     * Set by createButton, so it stays null until getContentView has run; the countdown callback
     * and setMainStyleListener reach it through safe calls and do nothing while it is null.
     */
    private var btMainStyle: MainStyleButton? = null
    private var gameResource: Map<String, String>? = null

    override fun getContentView(vararg exts: Any?): View {
        // The casts throw if the varargs are not an Int followed by a String.
        val cd = exts[0] as Int
        val parentEmail = exts[1] as String
        gameResource = SdkConfig.getInstance().gameResource[this.javaClass.name] as Map<String, String>?

        val backDrawable =
            DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png"))
        if (backDrawable != null) {
            parent.background = backDrawable
        }
        parent.id = R.id.layout_oversea_age_gate_email_input

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the margins go through getDesignPx, so they
        // scale with the screen.
        val ll = LinearLayout.LayoutParams(-1, -1)
        ll.leftMargin = getDesignPx(40)
        ll.rightMargin = getDesignPx(40)
        ll.topMargin = getDesignPx(10)
        ll.bottomMargin = getDesignPx(40)
        layout.layoutParams = ll

        // The description is wrapped in a MaxHeightScrollView given a 180 design-unit value, with
        // its scroll bar hidden.
        val verifyTipsScrollView = MaxHeightScrollView(context, getDesignPx(180))
        verifyTipsScrollView.isVerticalScrollBarEnabled = false
        val layoutParams = RelativeLayout.LayoutParams(-1, -2)
        layoutParams.topMargin = getDesignPx(10)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        verifyTipsScrollView.layoutParams = layoutParams
        verifyTipsScrollView.addView(createDateTips())
        layout.addView(verifyTipsScrollView)
        layout.addView(createEmailLayout(parentEmail))
        layout.addView(createButton(cd))
        layout.addView(createBottomTips())
        return layout
    }


    private fun createDateTips(): TextView {
        val tv = WordWrapTextView(context)
        tv.id = R.id.text_oversea_age_gate_email_input_description
        tv.layoutParams = LinearLayout.LayoutParams(-1, -2)
        tv.setTextColor(Colors.SUBTITLE_TEXT)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_26).toFloat())

        tv.text = OSTools.getString("payment_age_gate_email_resend_description")
        tv.gravity = Gravity.START
        return tv
    }

    private fun createEmailLayout(parentEmail: String): LinearLayout {
        val emailInputLayout = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(-1, -2)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.topMargin = getDesignPx(30)
        emailInputLayout.id = R.id.input_oversea_age_gate_email_input_email
        emailInputLayout.layoutParams = layoutParams
        emailInputLayout.background =
            DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_info_bg_default.png"))
        emailInputLayout.orientation = LinearLayout.HORIZONTAL

        val imageView = ImageView(context)
        val imParams = LinearLayout.LayoutParams(-2, -2)
        imParams.gravity = Gravity.CENTER_VERTICAL
        imParams.leftMargin = getDesignPx(20)
        imageView.layoutParams = imParams
        imageView.setImageDrawable(
            DrawableUtils.getDrawable(
                context,
                Icon.getIconPath("sdk/img/login_method_email_default.png"),
                getDesignPx(50),
                getDesignPx(50)
            )
        )
        emailInputLayout.addView(imageView)

        val emailInputMaket = WordWrapTextView(context)
        // Zero width with weight 1 lets the address take whatever width the 50 design-unit icon
        // and the margins leave in the row.
        val etParams = LinearLayout.LayoutParams(0, -2, 1.0f)
        etParams.gravity = Gravity.CENTER_VERTICAL
        etParams.leftMargin = getDesignPx(20)
        etParams.rightMargin = getDesignPx(20)
        emailInputMaket.layoutParams = etParams
        emailInputMaket.maxLines = 3
        emailInputMaket.gravity = Gravity.START
        // With an empty email the row shows only the icon and the padding.
        if (parentEmail.isNotEmpty()) {
            emailInputMaket.text = parentEmail
        }
        emailInputMaket.setPadding(0, getDesignPx(20), 0, getDesignPx(20))
        emailInputMaket.setTextColor(Colors.TITLE_TEXT)
        emailInputMaket.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_26).toFloat())
        // A null key listener leaves the address display-only.
        emailInputMaket.keyListener = null
        emailInputLayout.addView(emailInputMaket)
        return emailInputLayout
    }

    private fun createButton(cd: Int): LinearLayout {
        val buttonLayout = LinearLayout(context)
        val buttoLp = LinearLayout.LayoutParams(-1, getPx(80))
        buttoLp.topMargin = getDesignPx(40)
        buttonLayout.layoutParams = buttoLp
        // The assignment happens only after createResendButton returns, even if that call has
        // already started the countdown.
        btMainStyle = createResendButton(cd)
        btMainStyle?.id = R.id.button_oversea_age_gate_email_input_confirm
        buttonLayout.addView(btMainStyle)
        return buttonLayout
    }

    private fun createResendButton(cd: Int): MainStyleButton {
        val resend = MainStyleButton(context)
        val resendLp = LinearLayout.LayoutParams(0, -1, 1.0f)
        resend.layoutParams = resendLp

        // Zero means no cooldown, so the button is enabled straight away as a send button; any
        // other value hands the button to the countdown.
        if (cd == 0) {
            resend.text = OSTools.getString("payment_age_gate_send_btn")
            resend.isEnabled = true
            resend.setTextColor(Colors.BTN_TEXT_PRIMARY)
            if (DrawableUtils.isHalfCircleMainButton(context)) {
                resend.setBackgroundDrawable(DrawableUtils.createHalfCircleNinePatch(context, "sdk/img/m_btn_primary_default.png", getPx(76)))
            } else {
                resend.setBackgroundDrawable(DrawableUtils.createNinePatch(context, "sdk/img/m_btn_primary_default.png"))
            }
        } else {
            // This runs before btMainStyle is assigned. It is still updated because
            // sendEmptyMessage only queues the first tick, and the tick runs on a later pass of
            // the main looper.
            startTiming(cd)
        }
        return resend
    }

    /**
     * Each tick while time is above zero shows the remaining seconds on a disabled button,
     * schedules the next tick one second later and decrements time. For coolDown 3 the button
     * shows 3, 2 and 1 for one second each. On the fourth tick it becomes an enabled resend
     * button, and no further tick is scheduled.
     */
    fun startTiming(coolDown: Int) {
        time = coolDown
        if (mTimeHandler == null) {
            mTimeHandler = Handler(Looper.getMainLooper()) { msg ->
                if (time > 0) {
                    btMainStyle?.text =
                        StringUtils.safeFormat(OSTools.getString("payment_age_gate_resend_btn_countdown"), time)
                    btMainStyle?.isEnabled = false
                    btMainStyle?.setTextColor(Colors.BTN_TEXT_PRIMARY_DEFAULT)
                    if (DrawableUtils.isHalfCircleMainButton(context)) {
                        btMainStyle?.setBackgroundDrawable(DrawableUtils.createHalfCircleNinePatch(context, "sdk/img/m_btn_primary_disable.png", getPx(76)))
                    } else {
                        btMainStyle?.setBackgroundDrawable(DrawableUtils.createNinePatch(context, "sdk/img/m_btn_primary_disable.png"))
                    }
                    // The next tick is queued before the decrement, so the value shown is the one
                    // in effect for the coming second.
                    mTimeHandler?.sendEmptyMessageDelayed(0, 1000)
                    time--
                } else {
                    btMainStyle?.text = OSTools.getString("payment_age_gate_resend_btn")
                    btMainStyle?.isEnabled = true
                    btMainStyle?.setTextColor(Colors.BTN_TEXT_PRIMARY)
                    if (DrawableUtils.isHalfCircleMainButton(context)) {
                        btMainStyle?.setBackgroundDrawable(DrawableUtils.createHalfCircleNinePatch(context, "sdk/img/m_btn_primary_default.png", getPx(76)))
                    } else {
                        btMainStyle?.setBackgroundDrawable(DrawableUtils.createNinePatch(context, "sdk/img/m_btn_primary_default.png"))
                    }
                    // Resets the shared counter to 60 once the countdown ends, the value time
                    // starts with.
                    time = 60
                }
                // Returning false tells the Handler that the callback did not consume the message,
                // so the Handler's own handleMessage also runs.
                false
            }
        }
        // Starts the chain right away on the main looper; later ticks come only from the delayed
        // send in the callback.
        mTimeHandler?.sendEmptyMessage(0)
    }

    /**
     * Call this only after getContentView has built the button; before that the listener is
     * silently dropped.
     */
    fun setMainStyleListener(listener: View.OnClickListener) {
        btMainStyle?.setOnClickListener(listener)
    }

    private fun createBottomTips(): TextView {
        val bottomTip = WordWrapTextView(context)
        val ll = LinearLayout.LayoutParams(-1, -2)
        ll.topMargin = getDesignPx(10)
        bottomTip.layoutParams = ll
        bottomTip.id = R.id.button_oversea_age_gate_email_input_view_detail
        bottomTip.setTextColor(Colors.BODY_TEXT)
        bottomTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_22).toFloat())
        // Marked clickable so a listener can be attached to the instruction text by its id.
        bottomTip.isClickable = true
        bottomTip.text = OSTools.getString("payment_age_gate_email_resend_instruct")
        bottomTip.gravity = Gravity.CENTER_HORIZONTAL
        return bottomTip
    }

    /**
     * Converts a size from a 750-unit design width to pixels on the shorter side of the real
     * display, which includes system bars. On a 1080 x 2400 screen, 40 becomes 40 / 750 * 1080 =
     * 57.6, which truncates to 57.
     */
    fun getDesignPx(designPx: Int): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        display.getRealMetrics(dm)
        // Using the shorter side keeps sizes the same in portrait and landscape.
        return (designPx / 750f * min(dm.widthPixels, dm.heightPixels)).toInt()
    }

    /**
     * Removing the queued tick stops the callback from touching the button after detach. The
     * shared time keeps whatever value it had at that moment.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (mTimeHandler != null) {
            mTimeHandler?.removeMessages(0)
            mTimeHandler = null
        }
    }

    companion object {
        // 时间
        @JvmField
        var time = 60
    }
}
