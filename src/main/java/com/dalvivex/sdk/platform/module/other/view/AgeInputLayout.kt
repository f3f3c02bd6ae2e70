/*
 * Builds an age-gate dialog body where the user types a birth month and year as MM/YYYY and
 * confirms with a button. getContentView stacks a subtitle, the date input and a button row in a
 * vertical column. createButton stores the button in btMainStyle, which the input's TextWatcher
 * later enables or disables. The watcher rewrites the text as digits are typed, and when it reads
 * a valid month and year it stores them in the public birthMonth and birthYear. Every method and
 * accessor first asks the companion runtimeDirector whether to hand the call to invocationDispatch
 * instead.
 */
package com.dalvivex.sdk.platform.module.other.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.InputLayout
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import kotlin.math.min

/**
 * Lengths are scaled either through getDesignPx or through the inherited getPx. The title passed
 * to SimpleLayout is the date picker title string.
 */
@Suppress("KotlinConstantConditions")
@SuppressLint("ViewConstructor")
class AgeInputLayout(activity: Activity) : SimpleLayout(activity, OSTools.getString("account_age_date_picker_title"), true, -2, false, false) {

    /**
     * Assigned only in createButton, so it stays null until getContentView has run. The watcher
     * and setMainStyleListener use safe calls, so they do nothing while it is null.
     */
    var  btMainStyle: MainStyleButton? = null
        get() {
            // When runtimeDirector reports index 0 as redirected, the getter returns whatever
            // invocationDispatch gives and skips the backing field. The setter does the same with
            // index 1.
            if (runtimeDirector?.isRedirect(0) == true) {
                return runtimeDirector?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as MainStyleButton?
            }
            return field
        }
        set(value) {
            if (runtimeDirector?.isRedirect(1) == true) {
                runtimeDirector?.invocationDispatch(1, this, value)
                return
            }
            field = value
        }

     /**
      * Holds 0 until the watcher reads a valid entry. The disable path never resets it, so it
      * keeps the last valid year even after the text becomes invalid. Its accessors use redirect
      * indices 4 and 5.
      */
     var birthYear: Int = 0
         get() {
             if (runtimeDirector?.isRedirect(4) == true) {
                 return (runtimeDirector?.invocationDispatch(4, this, *ArrayHelper.EMPTY) as Int).toInt()
             }
             return field
         }
         set(value) {
             if (runtimeDirector?.isRedirect(5) == true) {
                 runtimeDirector?.invocationDispatch(5, this, value)
                 return
             }
             field = value
         }

     /**
      * Holds 0 until a valid entry is read and keeps the last valid month afterwards. Its
      * accessors use redirect indices 2 and 3.
      */
     var birthMonth: Int = 0
         get() {
             if (runtimeDirector?.isRedirect(2) == true) {
                 return (runtimeDirector?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as Int).toInt()
             }
             return field
         }
         set(value) {
             if (runtimeDirector?.isRedirect(3) == true) {
                 runtimeDirector?.invocationDispatch(3, this, value)
                 return
             }
             field = value
         }

    /**
     * Resource map taken from SdkConfig's gameResource under this class's full name.
     * setInputGameRes restyles the input only when this map is non-null.
     */
    private var gameResource: Map<String, String>? = null

    override fun getContentView(): View {
        if (runtimeDirector?.isRedirect(6) == true) {
            return runtimeDirector?.invocationDispatch(6, this, *ArrayHelper.EMPTY) as View
        }
        // Must be assigned before createDateInput runs, because setInputGameRes reads
        // gameResource.
        gameResource = SdkConfig.getInstance().gameResource[AgeInputLayout::class.java.name] as Map<String, String>?
        var lp: LinearLayout.LayoutParams
        DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png"))?.let {
            parent.background = it
        }
        parent.id = R.id.layout_oversea_age_gate
        val v = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // On a 1080-pixel shorter side, the 40 design margins become 57 px and the top margin
            // of 10 becomes 14 px.
            lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                leftMargin = getDesignPx(40)
                rightMargin = getDesignPx(40)
                topMargin = getDesignPx(10)
                bottomMargin = getDesignPx(40)
            }
            layoutParams = lp
            // This order is the on-screen order from top to bottom. The watcher built in
            // createDateInput reads btMainStyle only when text changes, by which time createButton
            // has filled it.
            addView(createDateTips())
            addView(createDateInput())
            addView(createButton())
        }
        return v
    }

    private fun createDateTips(): TextView {
        if (runtimeDirector?.isRedirect(7) == true) {
            return runtimeDirector?.invocationDispatch(7, this, *ArrayHelper.EMPTY) as TextView
        }
        val lp: LinearLayout.LayoutParams
        return TextView(context).apply {
            id = R.id.text_oversea_age_gate_content
            lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = getDesignPx(30)
            }
            layoutParams = lp
            setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
            // The size is set in raw pixels from the design scale, so it follows the screen's
            // shorter side and not the user's font scale.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getDesignPx(Text.SIZE_24).toFloat())
            setLineSpacing(0f, 1.5f)
            text = OSTools.getString("account_age_date_picker_subtitle")
            gravity = Gravity.CENTER
        }
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    private fun createDateInput(): InputLayout {
        if (runtimeDirector?.isRedirect(8) == true) {
            return runtimeDirector?.invocationDispatch(8, this, *ArrayHelper.EMPTY) as InputLayout
        }
        val inputLayout = InputLayout(context, 5, OSTools.getString("account_age_date_picker_hint"))
        inputLayout.apply {
            setMaxLength(50)
            setInputType(InputType.TYPE_CLASS_DATETIME)
            setInputGameRes(inputLayout)
            // Formats the typed text as MM/YYYY and enables the button once it is complete
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    try {
                        // Handles the first digit typed into an empty field. A digit from 2 to 9
                        // cannot start a two-digit month, so it is padded: "3" becomes "03". A 0
                        // or 1 waits for a second digit. This setText runs at once and re-enters
                        // as a whole-text replacement with before 1 and count 2, which the next
                        // branch turns into "03/".
                        if (before == 0 && start == 0 && count == 1 && s?.length == 1 && s?.contains("/") == false) {
                            //输入了月份
                            if (s != null) {
                                if (TextUtils.isDigitsOnly(s)) {
                                    val i = s.toString().toInt()
                                    if (i in 2..9) {
                                        inputLayout.input.setText(StringUtils.safeFormat("0%s", s))
                                    }
                                }
                            }
                        } else if (before == 1 && start == 0 && count == 2
                            && s?.length == 2 && s?.contains("/") == false
                        ) {
                            // Posted so the edit happens after the current change finishes. The
                            // cursor lands just past the slash: "03" becomes "03/" with selection
                            // 3.
                            post {
                                inputLayout.input.setText(StringUtils.safeFormat("%s/", s))
                                inputLayout.input.setSelection((s?.length ?: 0) + 1)
                            }
                        } else if (before == 0 && start == 1 && count == 1 && s?.length == 2 && s?.contains("/") == false) {
                            if (s != null) {
                                if (TextUtils.isDigitsOnly(s)) {
                                    val i = s.toString().toInt()
                                    if (i !in 1..12) {
                                        post {
                                            inputLayout.input.setText(StringUtils.safeFormat("0%s/%s", s[0], s[1]))
                                            inputLayout.input.setSelection(s.length + 2)
                                        }
                                    } else {
                                        post {
                                            inputLayout.input.setText(StringUtils.safeFormat("%s/", s))
                                            inputLayout.input.setSelection(s.length + 1)
                                        }
                                    }
                                }
                            }
                        } else if ((s?.length ?: 0) > 7) {
                            val dateString = "${s?.subSequence(0, start)}${s?.subSequence(start + count, s.length)}"
                            post {
                                inputLayout.input.setText(dateString)
                                inputLayout.input.setSelection(dateString.length)
                            }
                        }
                        // Only a 7-character text with a single slash at index 2, a month from 1
                        // to 12 and a numeric year enables the button. For example, "12/1990"
                        // sets birthMonth to 12 and birthYear to 1990.
                        if (s?.length == 7) {
                            // The first and last slash positions are both 2 only when exactly one
                            // slash sits at index 2. So "1/1990x" or "12/19/0" give a null month
                            // and year.
                            val monthIndex = s.indexOfFirst { it == '/' }
                            val yearIndex = s.indexOfLast { it == '/' }
                            val month = if (monthIndex == 2 && yearIndex == 2) s.split("/")[0].toIntOrNull() else null
                            val year = if (monthIndex == 2 && yearIndex == 2) s.split("/")[1].toIntOrNull() else null
                            if (month != null && month in 1..12 && year != null) {
                                btMainStyle?.isEnabled = true
                                btMainStyle?.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
                                btMainStyle?.setBackgroundDrawable(
                                    DrawableUtils.newSelector(
                                        DrawableUtils.createNinePatch(
                                            context,
                                            Icon.getIconPath("sdk/img/m_btn_primary_default.png")
                                        ),
                                        DrawableUtils.createNinePatch(
                                            context,
                                            Icon.getIconPath("sdk/img/m_btn_primary_pressed.png")
                                        )
                                    )
                                )
                                birthMonth = month
                                birthYear = year
                                // Returning here skips the disable block below. Every other path
                                // that does not throw disables the button, including any text
                                // shorter than 7 characters.
                                return
                            }
                        }
                        // Restores the same disabled look that createButton starts with. The
                        // rounded variant is chosen by DrawableUtils.isHalfCircleMainButton.
                        btMainStyle?.isEnabled = false
                        btMainStyle?.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY_DEFAULT)
                        btMainStyle?.setBackgroundDrawable(
                                if (DrawableUtils.isHalfCircleMainButton(context)) {
                                    DrawableUtils.createHalfCircleNinePatch(
                                        context,
                                        "sdk/img/m_btn_primary_disable.png",
                                        getPx(76)
                                    )
                                } else {
                                    DrawableUtils.createNinePatch(context, "sdk/img/m_btn_primary_disable.png")
                                }
                        )
                    } catch (e: Throwable) {
                        // Any exception from parsing or posting is logged and swallowed, leaving
                        // the button in whatever state it already had.
                        LogUtils.e("TextWatcher Error", e)
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }
        return inputLayout
    }

    private fun setInputGameRes(inputLayout: InputLayout) {
        if (runtimeDirector?.isRedirect(9) == true) {
            runtimeDirector?.invocationDispatch(9, this, inputLayout)
        } else {
            // The input background and clear icon are applied only when getContentView found a
            // resource map for this class. Otherwise the input is left unchanged.
            if (gameResource != null) {
                val slbth = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_input_bg_default.png"))
                slbth?.let {
                    inputLayout.background =  it
                }

                inputLayout.setClearImage(Icon.getIconPath("sdk/img/input_clean_default.png"))
            }
        }
    }

    private fun createButton(): LinearLayout {
        if (runtimeDirector?.isRedirect(10) == true) {
            return runtimeDirector?.invocationDispatch(10, this, *ArrayHelper.EMPTY) as LinearLayout
        }
        val layout = LinearLayout(context)
        // The row height comes from getPx(80), while its top margin uses the design scale.
        layout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            getPx(80)
        ).apply {
            topMargin = getDesignPx(40)
        }
        btMainStyle = createNextButton().apply {
            id = R.id.button_oversea_age_gate_confirm
        }
        layout.addView(btMainStyle)
        btMainStyle?.apply {
            // The button starts disabled because the field starts empty. It shares its disabled
            // drawable with the watcher's disable path.
            isEnabled = false
            setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY_DEFAULT)
            setBackgroundDrawable(
                if (DrawableUtils.isHalfCircleMainButton(context)) {
                    DrawableUtils.createHalfCircleNinePatch(
                        context,
                        "sdk/img/m_btn_primary_disable.png",
                        this@AgeInputLayout.getPx(76)
                    )
                } else {
                    DrawableUtils.createNinePatch(
                        context,
                        "sdk/img/m_btn_primary_disable.png"
                    )
                }
            )
        }

        return layout
    }

    private fun createNextButton(): MainStyleButton {
        if (runtimeDirector?.isRedirect(11) == true) {
            return runtimeDirector?.invocationDispatch(11, this, *ArrayHelper.EMPTY) as MainStyleButton
        }

        val t = MainStyleButton(context)
        // Zero width with weight 1 makes the button fill the whole row.
        t.layoutParams = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f
        )
        t.text = OSTools.getString("next")
        // Placeholder until a listener is set through setMainStyleListener
        t.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
            }
        })
        return t
    }

    /**
     * Replaces the placeholder click listener. Calling it before getContentView has built the
     * button does nothing, because btMainStyle is still null.
     */
    fun setMainStyleListener(listener: View.OnClickListener) {
        if (runtimeDirector?.isRedirect(12) == true) {
            runtimeDirector?.invocationDispatch(12, this, listener)
        } else {
            btMainStyle?.setOnClickListener(listener)
        }
    }

    /**
     * Scales a length from a 750-pixel design width to the shorter side of the real display, so
     * portrait and landscape give the same result. On a 1080x2340 display, getDesignPx(40) is 40 /
     * 750 * 1080 = 57.6, truncated to 57.
     */
    fun getDesignPx(designPx: Int): Int {
        if (runtimeDirector?.isRedirect(13) == true) {
            return (runtimeDirector?.invocationDispatch(13, this, designPx) as Int).toInt()
        }
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val dm = DisplayMetrics()
        // getRealMetrics measures the whole display, including system bar areas, not only the app
        // window.
        display.getRealMetrics(dm)
        return (designPx / 750F * min(dm.widthPixels, dm.heightPixels)).toInt()
    }

    companion object {
        /**
         * Shared by all instances. While it is null every isRedirect check fails, so each method
         * runs its own body.
         */
        @JvmField
        var runtimeDirector: RuntimeDirector? = null
    }
}
