/*
 * Builds an age-gate screen that asks for an email address, stacking a scrollable description, an
 * email input, a next button and a clickable detail link in one vertical layout. Every method
 * first checks the shared static RuntimeDirector m__m, and when it reports a redirect for that
 * method's index, the call is handed to it and its result is returned instead of the body running.
 * getContentView builds the views and stores the button and the detail text in fields, so the two
 * listener setters only take effect after it has run. getInputEmail reads the typed text back
 * through the input's view id, and all sizes go through getDesignPx.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputType
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.DrawableUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.InputLayout
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.module.pay.agegate.base.MaxHeightScrollView
import com.dalvivex.sdk.platform.trace.MDKOSTracker

/**
 * The starting email text and ticket id go to SimpleLayout along with a localized title fetched by
 * key.
 */
class AgeEmailInputLayout(
    activity: Activity,
    inputData: String,
    ticketId: String
) : SimpleLayout(
    activity,
    OSTools.getString("payment_age_gate_email_input_title"),
    false,
    ViewGroup.LayoutParams.WRAP_CONTENT,
    true,
    false,
    inputData,
    ticketId
) {
    /**
     * Set by createViewDetail and read by setViewDetailListener; it stays null until
     * getContentView has built the view.
     */
    var tvDetailView: TextView? = null
    /**
     * Set by createButton so that setMainStyleListener can attach a listener after the view is
     * built.
     */
    var btMainStyle: MainStyleButton? = null
    /**
     * Looked up in SdkConfig's game resources under this class's full name; setInputGameRes only
     * checks whether it is null.
     */
    var gameResource:Map<String,String>? = null

    override fun getContentView(vararg ext: Any?): View {
        val director = m__m
        // Redirect index 0; the director's result is cast to View, so a redirect must return a
        // View.
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, ext) as View
        }
        // ext must hold the input text and the ticket id as Strings at positions 0 and 1, or this
        // throws before any view is built.
        val inputData: String = ext[0] as String
        val ticketId: String = ext[1] as String
        @Suppress("UNCHECKED_CAST")
        gameResource =  SdkConfig.getInstance().gameResource[this.javaClass.name] as Map<String, String>?
        val bg = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png"))
        // If the nine-patch can't be created, the parent keeps whatever background it already had.
        if (bg != null) {
            parent.background = bg
        }
        parent.id =
            R.id.layout_oversea_age_gate_email_input
        val rootLayout = LinearLayout(context)
        rootLayout.orientation = LinearLayout.VERTICAL
        val rootLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Margins are design units, so on a 1080-pixel short side, 40 becomes 40 / 750 * 1080 =
        // 57.6, which truncates to 57 px.
        rootLayoutParams.leftMargin = getDesignPx(40)
        rootLayoutParams.rightMargin = getDesignPx(40)
        rootLayoutParams.topMargin = getDesignPx(10)
        rootLayoutParams.bottomMargin = getDesignPx(40)
        rootLayout.layoutParams = rootLayoutParams

        // 180 design units become 259 px on a 1080-pixel short side, and that value is handed to
        // the scroll view that holds the description.
        val maxHeight = getDesignPx(180)
        val scrollView = MaxHeightScrollView(context, maxHeight)
        scrollView.isVerticalScrollBarEnabled = false
        val scrollLayoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        scrollLayoutParams.topMargin = getDesignPx(10)
        scrollLayoutParams.bottomMargin = getDesignPx(30)
        scrollLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        scrollView.layoutParams = scrollLayoutParams

        val tipsView: TextView = createDateTips()
        scrollView.addView(tipsView)

        // The order of these addView calls sets the top-to-bottom order: description, email input,
        // button row, detail link.
        rootLayout.addView(scrollView)

        rootLayout.addView(createEmailInput(inputData, ticketId))

        rootLayout.addView(createButton())

        rootLayout.addView(createViewDetail())

        return rootLayout
    }

    fun getInputEmail(): String {
        val director = m__m
        // Redirect index 1. Without a redirect, any failure, such as the input not being found
        // before getContentView has run, is caught, and an empty string is returned.
        return if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String

        } else try {
            val input =
                parent.findViewById<InputLayout>(R.id.input_oversea_age_gate_email_input_email)
            input.text
        } catch (e: Throwable) {
            ""
        }
    }

    private fun createDateTips(): TextView {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            return director.invocationDispatch(2, this, *ArrayHelper.EMPTY) as TextView
        }
        val tips: TextView = WordWrapTextView(context)
        tips.id =
            R.id.text_oversea_age_gate_email_input_description
        val layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        tips.layoutParams = layoutParams
        tips.setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        // The size is given in raw pixels after scaling Text.SIZE_26 through getDesignPx, so it
        // follows screen size rather than the user's font scale.
        tips.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getDesignPx(Text.SIZE_26).toFloat()
        )
        tips.text = OSTools.getString("payment_age_gate_email_input_description")
        tips.gravity = Gravity.LEFT
        return tips
    }

    private fun createEmailInput(inputData: String, ticketId: String): InputLayout {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            // Redirect index 3 forwards both arguments, so a replacement receives the same prefill
            // and ticket id.
            return director.invocationDispatch(
                3,
                this,
                inputData,
                ticketId
            ) as InputLayout
        }
        val inputLayout = InputLayout(
            context,
            0,
            OSTools.getString("payment_age_gate_email_input_placeholder")
        )
        inputLayout.id =
            R.id.input_oversea_age_gate_email_input_email
        // Typed input is capped at 50 characters.
        inputLayout.setMaxLength(50)
        // The email-address variation asks the keyboard for an email-friendly layout.
        inputLayout.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        setInputGameRes(inputLayout)
        // Prefill is applied only when non-empty, so an empty string leaves the placeholder
        // showing.
        if (inputData.length > 0) {
            inputLayout.text = inputData
        }
        // Fires a tracking event each time the field gains focus, not just the first time, tagged
        // with the ticket id.
        inputLayout.input.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus -> if (hasFocus) MDKOSTracker.traceParentConsent(3, 2, ticketId) }
        return inputLayout
    }

    private fun setInputGameRes(inputLayout: InputLayout) {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            director.invocationDispatch(4, this, inputLayout)
        } else {
            var bg: Drawable?
            if (gameResource!== null) {
                bg = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_input_bg_default.png"))
                if (bg != null) {
                    inputLayout.background = bg
                }
                inputLayout.setClearImage(Icon.getIconPath("sdk/img/input_clean_default.png"))
            }
        }
    }

    private fun createButton(): LinearLayout {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            return director.invocationDispatch(5, this, *ArrayHelper.EMPTY) as LinearLayout
        }
        val layout = LinearLayout(context)
        // Height uses getPx, while the top margin below uses getDesignPx.
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            getPx(80)
        )
        layoutParams.topMargin = getDesignPx(40)
        layout.layoutParams = layoutParams
        val button = createNextButton()
        // Kept in a field so setMainStyleListener can reach the button later.
        btMainStyle = button
        btMainStyle!!.id =
            R.id.button_oversea_age_gate_email_input_confirm
        layout.addView(btMainStyle)
        return layout
    }

    private fun createNextButton(): MainStyleButton {
        val director = m__m
        if (director != null && director.isRedirect(6)) {
            return director.invocationDispatch(
                6,
                this,
                *ArrayHelper.EMPTY
            ) as MainStyleButton
        }
        val button = MainStyleButton(context)
        // Width 0 with weight 1 lets the button take the full row width.
        val layoutParams =
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
            )
        button.layoutParams = layoutParams
        button.text = OSTools.getString("payment_age_gate_email_input_next_btn")
        return button
    }

    fun setMainStyleListener(listener: View.OnClickListener) {
        val director = m__m
        if (director != null && director.isRedirect(7)) {
            director.invocationDispatch(7, this, listener)
        } else {
            // Calling this before the button exists does nothing and keeps no pending listener.
            if (btMainStyle != null) {
                btMainStyle!!.setOnClickListener(listener)
            }
        }
    }

    fun setViewDetailListener(listener: View.OnClickListener) {
        val director = m__m
        if (director != null && director.isRedirect(8)) {
            director.invocationDispatch(8, this, listener)
        } else {
            // Same as the button: without the detail view built, the listener is dropped.
            if (tvDetailView != null) {
                tvDetailView!!.setOnClickListener(listener)
            }
        }
    }

    private fun createViewDetail(): TextView {
        val director = m__m
        if (director != null && director.isRedirect(9)) {
            return director.invocationDispatch(9, this, *ArrayHelper.EMPTY) as TextView
        }
        val tips: TextView = WordWrapTextView(context)
        val layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        layoutParams.topMargin = getDesignPx(20)
        tips.layoutParams = layoutParams
        tips.id =
            R.id.button_oversea_age_gate_email_input_view_detail
        tips.setTextColor(UIConfigCenter.Colors.TEXT_INTERACT)
        tips.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getDesignPx(Text.SIZE_26).toFloat()
        )
        // This only styles the link as clickable; the action comes from setViewDetailListener.
        tips.isClickable = true
        tips.text = OSTools.getString("payment_age_gate_email_input_link")
        tips.gravity = Gravity.CENTER_HORIZONTAL
        // Stored so setViewDetailListener can attach the click handler.
        tvDetailView = tips
        return tips
    }

    // Scales a size given for a 750px-wide design to the shorter side of the real screen
    fun getDesignPx(i: Int): Int {
        val director = m__m
        if (director != null && director.isRedirect(10)) {
            return director.invocationDispatch(
                10,
                this,
                i
            ) as Int
        }
        // Display metrics are queried again on every call.
        val windowService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowService.defaultDisplay
        val displayMetrics = DisplayMetrics()
        // Real metrics cover the full display, system bars included, and taking the minimum makes
        // portrait and landscape give the same result.
        defaultDisplay.getRealMetrics(displayMetrics)
        // For example, on a 1080x2340 screen, i = 40 gives 40 / 750 * 1080 = 57.6, truncated to
        // 57; results always round down.
        return (i / 750.0f * Math.min(
            displayMetrics.widthPixels,
            displayMetrics.heightPixels
        )).toInt()
    }

    companion object {
        /**
         * While this is null, every method runs its own body; once it is set, each method asks it
         * whether to redirect its index.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
