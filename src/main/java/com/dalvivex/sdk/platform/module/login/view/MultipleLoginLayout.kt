/*
 * Builds one login-method entry as a RelativeLayout: an icon with separate default and pressed
 * images, and a text label placed to its right, both centred vertically. The constructor reads the
 * sizes from the TemplateLoginViewInfo held by the LoginViewType it is given (Big or Small) and
 * the icon paths and label text from the type itself (Tourist, HoYoLab, Facebook, Google, Twitter,
 * More). Design-unit sizes go through getPx. Every accessor, and getPx, first asks the m__m of its
 * own class whether index n is redirected; if so, the dispatched result replaces the normal body.
 */
package com.dalvivex.sdk.platform.module.login.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.DrawableUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.utils.ScreenUtils
import com.dalvivex.sdk.platform.constants.Icon
import kotlin.math.roundToInt

class MultipleLoginLayout(
    context: Context,
    type: LoginViewType
) : RelativeLayout(context) {

    /**
     * Consulted only by getPx, with index 0. While it is null, or isRedirect(0) is false, getPx
     * runs its own body.
     */
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Size template for one entry. iconWidth, iconHeight, noticeSize and margin are design units
     * that init passes through getPx. noticeWidth and noticeHeight are handed to LayoutParams
     * unchanged, so they must already be pixel counts or LayoutParams constants such as
     * WRAP_CONTENT.
     */
    interface TemplateLoginViewInfo {
        var iconWidth: Int
        var iconHeight: Int
        var iconScaleType: ImageView.ScaleType
        var noticeWidth: Int
        var noticeHeight: Int
        var noticePressedColor: ColorStateList
        var noticeSize: Int
        /**
         * In init this becomes the label's leftMargin, after getPx and rounding.
         */
        var margin: Int // 图标和提示文字的间隔

        /**
         * A singleton, so a setter here changes the value for every layout built with Big
         * afterwards. Layouts that already exist keep their old values, because init reads each
         * value once and copies it into view properties.
         */
        object Big : TemplateLoginViewInfo {
            @JvmField
            var m__m: RuntimeDirector? = null

            /**
             * Every accessor in Big and Small follows one pattern. The getter for a property
             * checks an even index and its setter checks the next odd index, 0/1 through 14/15. On
             * a redirect, the getter returns invocationDispatch's result cast to the property
             * type, and the setter forwards the new value and returns without storing it in the
             * backing field.
             */
            override var iconWidth: Int = 80
                get() {
                    if (m__m?.isRedirect(0) == true) {
                        return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(1) == true) {
                        m__m?.invocationDispatch(1, this, value)
                        return
                    }
                    field = value
                }
            override var iconHeight: Int = 80
                get() {
                    if (m__m?.isRedirect(2) == true) {
                        return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(3) == true) {
                        m__m?.invocationDispatch(3, this, value)
                        return
                    }
                    field = value
                }
            /**
             * FIT_CENTER is applied to the ImageView in init. The drawable is also built at
             * exactly the icon's pixel size, so the scale type matters only if the view ends up a
             * different size.
             */
            override var iconScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
                get() {
                    if (m__m?.isRedirect(4) == true) {
                        return m__m?.invocationDispatch(4, this, *ArrayHelper.EMPTY) as ImageView.ScaleType
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(5) == true) {
                        m__m?.invocationDispatch(5, this, value)
                        return
                    }
                    field = value
                }
            /**
             * WRAP_CONTENT is a LayoutParams constant, not a size, which is why init never passes
             * this value or noticeHeight through getPx.
             */
            override var noticeWidth: Int = RelativeLayout.LayoutParams.WRAP_CONTENT
                get() {
                    if (m__m?.isRedirect(6) == true) {
                        return m__m?.invocationDispatch(6, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(7) == true) {
                        m__m?.invocationDispatch(7, this, value)
                        return
                    }
                    field = value
                }
            override var noticeHeight: Int = RelativeLayout.LayoutParams.WRAP_CONTENT
                get() {
                    if (m__m?.isRedirect(8) == true) {
                        return m__m?.invocationDispatch(8, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(9) == true) {
                        m__m?.invocationDispatch(9, this, value)
                        return
                    }
                    field = value
                }
            /**
             * A ColorStateList, not a single colour, so the label's text colour can follow the
             * view's state. Big and Small both start from the same UIConfigCenter value.
             */
            override var noticePressedColor: ColorStateList = UIConfigCenter.Colors.TEXT_OINTERACT
                get() {
                    if (m__m?.isRedirect(10) == true) {
                        return m__m?.invocationDispatch(10, this, *ArrayHelper.EMPTY) as ColorStateList
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(11) == true) {
                        m__m?.invocationDispatch(11, this, value)
                        return
                    }
                    field = value
                }
            /**
             * Design units. init converts this value with getPx and applies it with
             * COMPLEX_UNIT_PX.
             */
            override var noticeSize: Int = 32
                get() {
                    if (m__m?.isRedirect(12) == true) {
                        return m__m?.invocationDispatch(12, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(13) == true) {
                        m__m?.invocationDispatch(13, this, value)
                        return
                    }
                    field = value
                }
            /**
             * 30 design units for Big against 15 for Small, so Big doubles the gap, while its icon
             * grows only from 50 to 80.
             */
            override var margin: Int = 30
                get() {
                    if (m__m?.isRedirect(14) == true) {
                        return m__m?.invocationDispatch(14, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(15) == true) {
                        m__m?.invocationDispatch(15, this, value)
                        return
                    }
                    field = value
                }
        }

        /**
         * The same contract and index layout as Big, with its own m__m, so a redirect set on one
         * object does not affect the other. Only the icon size (50), noticeSize (24) and margin
         * (15) differ from Big.
         */
        object Small : TemplateLoginViewInfo {
            @JvmField
            var m__m: RuntimeDirector? = null

            override var iconWidth: Int = 50
                get() {
                    if (m__m?.isRedirect(0) == true) {
                        return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(1) == true) {
                        m__m?.invocationDispatch(1, this, value)
                        return
                    }
                    field = value
                }
            override var iconHeight: Int = 50
                get() {
                    if (m__m?.isRedirect(2) == true) {
                        return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(3) == true) {
                        m__m?.invocationDispatch(3, this, value)
                        return
                    }
                    field = value
                }
            override var iconScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
                get() {
                    if (m__m?.isRedirect(4) == true) {
                        return m__m?.invocationDispatch(4, this, *ArrayHelper.EMPTY) as ImageView.ScaleType
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(5) == true) {
                        m__m?.invocationDispatch(5, this, value)
                        return
                    }
                    field = value
                }
            override var noticeWidth: Int = RelativeLayout.LayoutParams.WRAP_CONTENT
                get() {
                    if (m__m?.isRedirect(6) == true) {
                        return m__m?.invocationDispatch(6, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(7) == true) {
                        m__m?.invocationDispatch(7, this, value)
                        return
                    }
                    field = value
                }
            override var noticeHeight: Int = RelativeLayout.LayoutParams.WRAP_CONTENT
                get() {
                    if (m__m?.isRedirect(8) == true) {
                        return m__m?.invocationDispatch(8, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(9) == true) {
                        m__m?.invocationDispatch(9, this, value)
                        return
                    }
                    field = value
                }
            override var noticePressedColor: ColorStateList = UIConfigCenter.Colors.TEXT_OINTERACT
                get() {
                    if (m__m?.isRedirect(10) == true) {
                        return m__m?.invocationDispatch(10, this, *ArrayHelper.EMPTY) as ColorStateList
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(11) == true) {
                        m__m?.invocationDispatch(11, this, value)
                        return
                    }
                    field = value
                }
            override var noticeSize: Int = 24
                get() {
                    if (m__m?.isRedirect(12) == true) {
                        return m__m?.invocationDispatch(12, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(13) == true) {
                        m__m?.invocationDispatch(13, this, value)
                        return
                    }
                    field = value
                }
            override var margin: Int = 15
                get() {
                    if (m__m?.isRedirect(14) == true) {
                        return m__m?.invocationDispatch(14, this, *ArrayHelper.EMPTY) as Int
                    }
                    return field
                }
                set(value) {
                    if (m__m?.isRedirect(15) == true) {
                        m__m?.invocationDispatch(15, this, value)
                        return
                    }
                    field = value
                }
        }

    }

    // 图标控件的 id，提示文字以它为锚点排在右侧
    @JvmField
    val ID_ICON = 200

    /**
     * Builds the two children once, at construction. Changing the type's size values later has no
     * effect on this instance.
     */
    init {
        // The size template is read through LoginViewType.size, so a redirect at that getter's
        // index 0 can swap in a different template for this layout.
        val size = type.size
        val iconView = android.widget.ImageView(context)
        // The default and pressed drawables are loaded at the same getPx width and height, so
        // switching between them does not resize the icon.
        val iconDrawable = DrawableUtils.newSelector(
            DrawableUtils.getDrawable(
                context, type.iconPath,
                getPx(size.iconWidth), getPx(size.iconHeight)
            ),
            DrawableUtils.getDrawable(
                context, type.pressedIconPath,
                getPx(size.iconWidth), getPx(size.iconHeight)
            )
        )
        // toInt truncates, while the margin below uses roundToInt. If getPx returned 79.6, the
        // icon box would be 79 px, but a margin of the same value would become 80.
        val iconParams = LayoutParams(getPx(size.iconWidth).toInt(), getPx(size.iconHeight).toInt())
        // With no horizontal rule, the icon sits at the left edge, and the label's RIGHT_OF rule
        // positions the label relative to it.
        iconParams.addRule(CENTER_VERTICAL)
        iconView.scaleType = size.iconScaleType
        iconView.layoutParams = iconParams
        // The label's RIGHT_OF rule finds the icon by this id, so the two must match. ID_ICON is
        // declared above init, so it already holds 200 here. If it were declared below init, it
        // would still be 0 at this point.
        iconView.id = ID_ICON
        iconView.setImageDrawable(iconDrawable)
        addView(iconView)

        // The label's width and height come straight from the template, so WRAP_CONTENT there lets
        // the label size to its text.
        val noticeLayout = WordWrapTextView(context)

        val noticeParams = LayoutParams(size.noticeWidth, size.noticeHeight)
        noticeLayout.text = type.noticeContent
        // A ColorStateList is passed, so the text colour can change with the label's state rather
        // than staying fixed.
        noticeLayout.setTextColor(size.noticePressedColor)
        // COMPLEX_UNIT_PX is used because getPx has already converted noticeSize. Using an sp unit
        // here would scale the value a second time.
        noticeLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(size.noticeSize))
        // This rule depends on the icon carrying the id ID_ICON, set above.
        noticeParams.addRule(RIGHT_OF, ID_ICON)
        noticeParams.addRule(CENTER_VERTICAL)
        // Example: Big has margin 30; if getPx(30) returned 44.6, the gap between icon and label
        // would be 45 px.
        noticeParams.leftMargin = getPx(size.margin).roundToInt()
        noticeLayout.layoutParams = noticeParams
        addView(noticeLayout)
    }

    /**
     * Each subclass supplies the images, label text and a type code. The size template is fixed by
     * the constructor argument, so one subclass can be shown at either the Big or the Small size.
     */
    abstract class LoginViewType(size: TemplateLoginViewInfo) {

        /**
         * One hook shared by every LoginViewType subclass, used only by the size getter, with
         * index 0. Each subclass has its own companion hook for its own members.
         */
        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        /**
         * The constructor's template is stored in the backing field. Only a redirect at index 0
         * can make the getter return something else.
         */
        val size: TemplateLoginViewInfo = size
            get() {
                if (m__m?.isRedirect(0) == true) {
                    return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as TemplateLoginViewInfo
                }
                return field
            }
        /**
         * Not read anywhere in this layout. Each subclass returns a different constant: 3, 20, 5,
         * 4, 6 or -1000.
         */
        abstract val typeCode: Int
        abstract val iconPath: String
        abstract val pressedIconPath: String
        /**
         * Used directly as the label's text in init.
         */
        abstract val noticeContent: String
    }

    // 一键登陆
    class Tourist(size: TemplateLoginViewInfo) : LoginViewType(size) {

        /**
         * Indexes for this class: iconPath 0, pressedIconPath 1, noticeContent 2, typeCode 3.
         */
        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        override val iconPath: String
            get() {
                if (m__m?.isRedirect(0) == true) {
                    return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
                }
                // Icon.getIconPath takes a path under sdk/img/. The default and pressed images
                // follow the pattern login_method_<name>_default.png and _pressed.png.
                return Icon.getIconPath("sdk/img/login_method_guest_default.png")
            }
        override val pressedIconPath: String
            get() {
                if (m__m?.isRedirect(1) == true) {
                    return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_guest_pressed.png")
            }
        override val noticeContent: String
            get() {
                if (m__m?.isRedirect(2) == true) {
                    return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
                }
                // The label text is looked up by key through OSTools.getString, so each subclass
                // needs its key to exist there.
                return OSTools.getString("guest")
            }

        override val typeCode: Int
            get() {
                if (m__m?.isRedirect(3) == true) {
                    return m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int
                }
                // Distinct from the other types' codes: 20, 5, 4, 6 and -1000.
                return 3
            }

    }

    /**
     * The same contract and index order as Tourist, with type code 20.
     */
    class HoYoLab(size: TemplateLoginViewInfo) : LoginViewType(size) {

        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        override val iconPath: String
            get() {
                if (m__m?.isRedirect(0) == true) {
                    return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_hoyolab_default.png")
            }
        override val pressedIconPath: String
            get() {
                if (m__m?.isRedirect(1) == true) {
                    return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_hoyolab_pressed.png")
            }
        override val noticeContent: String
            get() {
                if (m__m?.isRedirect(2) == true) {
                    return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
                }
                return OSTools.getString("hoyolab")
            }

        override val typeCode: Int
            get() {
                if (m__m?.isRedirect(3) == true) {
                    return m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int
                }
                return 20
            }
    }

    // Facebook登陆按钮
    class Facebook(size: TemplateLoginViewInfo) : LoginViewType(size) {

        /**
         * Indexes follow the same order as Tourist: 0 through 3 for iconPath, pressedIconPath,
         * noticeContent and typeCode.
         */
        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        override val iconPath: String
            get() {
                if (m__m?.isRedirect(0) == true) {
                    return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_facebook_default.png")
            }
        override val pressedIconPath: String
            get() {
                if (m__m?.isRedirect(1) == true) {
                    return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_facebook_pressed.png")
            }
        override val noticeContent: String
            get() {
                if (m__m?.isRedirect(2) == true) {
                    return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
                }
                return OSTools.getString("facebook")
            }

        override val typeCode: Int
            get() {
                if (m__m?.isRedirect(3) == true) {
                    return m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int
                }
                // Facebook's constant. Google returns 4 and Twitter 6.
                return 5
            }

    }

    // Google登陆按钮
    class Google(size: TemplateLoginViewInfo) : LoginViewType(size) {

        /**
         * In this class the indexes are assigned differently: noticeContent uses 0, iconPath 1,
         * pressedIconPath 2 and typeCode 3. A redirect must use these numbers, not Tourist's
         * order.
         */
        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        override val iconPath: String
            get() {
                if (m__m?.isRedirect(1) == true) {
                    return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_google_default.png")
            }
        override val pressedIconPath: String
            get() {
                if (m__m?.isRedirect(2) == true) {
                    return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_google_pressed.png")
            }
        override val noticeContent: String
            get() {
                if (m__m?.isRedirect(0) == true) {
                    return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
                }
                // The key is passed to OSTools.getString exactly as written, in the same way as
                // the other subclasses' keys.
                return OSTools.getString("Google")
            }

        override val typeCode: Int
            get() {
                if (m__m?.isRedirect(3) == true) {
                    return m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int
                }
                return 4
            }

    }

    /**
     * The same contract and index order as Tourist, with type code 6.
     */
    class Twitter(size: TemplateLoginViewInfo) : LoginViewType(size) {
        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        override val iconPath: String
            get() {
                if (m__m?.isRedirect(0) == true) {
                    return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_twitter_default.png")
            }
        override val pressedIconPath: String
            get() {
                if (m__m?.isRedirect(1) == true) {
                    return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_twitter_pressed.png")
            }
        override val noticeContent: String
            get() {
                if (m__m?.isRedirect(2) == true) {
                    return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
                }
                return OSTools.getString("twitter")
            }

        override val typeCode: Int
            get() {
                if (m__m?.isRedirect(3) == true) {
                    return m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int
                }
                return 6
            }

    }

    /**
     * The same contract and index order as Tourist, with its own images and label key.
     */
    class More(size: TemplateLoginViewInfo) : LoginViewType(size) {

        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        override val iconPath: String
            get() {
                if (m__m?.isRedirect(0) == true) {
                    return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_more_default.png")
            }
        override val pressedIconPath: String
            get() {
                if (m__m?.isRedirect(1) == true) {
                    return m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
                }
                return Icon.getIconPath("sdk/img/login_method_more_pressed.png")
            }
        override val noticeContent: String
            get() {
                if (m__m?.isRedirect(2) == true) {
                    return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
                }
                return OSTools.getString("more")
            }

        override val typeCode: Int
            get() {
                if (m__m?.isRedirect(3) == true) {
                    return m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int
                }
                // The only negative code, well apart from the positive codes the other types
                // return.
                return -1000
            }

    }

    /**
     * Used for every design-unit value in init: icon width and height, text size and margin. It
     * returns a Float, and each caller decides how to turn it into pixels: toInt for the icon box,
     * the Float itself for text size, and roundToInt for the margin.
     */
    private fun getPx(i: Int): Float {
        if (m__m?.isRedirect(0) == true) {
            return m__m?.invocationDispatch(0, this, i) as Float
        }
        // The conversion uses this view's own context, so the layout's context decides the result.
        return ScreenUtils.getDesignPx(this.context, i)
    }

}
