/*
 * Shows the privacy consent dialog as a fullscreen activity. It inflates a layout, then sizes,
 * styles and fills its container in code, and adds two views at runtime next to the ones from the
 * layout. Labels come from MultiLangManager keys, and sizes come from UIHelper design-unit
 * conversions. Every tap goes to the ConsentPrivacyPresenter taken from the interface event
 * registered under "ConsentBanner.Privacy", along with that event where the presenter method takes
 * one. onCreateSafe stores both before calling initViews, and the click listeners read them when
 * tapped.
 */
package com.landaren.combo.ad.consent.privacy

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.torvinor.support.base.BaseUIEventActivity
import com.torvinor.support.base.Icon
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.MainStyleButton
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.analytics.access.R
import com.landaren.combo.ad.consent.nativeui.UIHelper
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * Holds no state beyond the event and presenter found in onCreateSafe; if either is missing, the
 * views still render but taps do nothing.
 */
class ConsentPrivacyActivity : BaseUIEventActivity() {

    companion object {
        // Hotfix hook; the patch runtime looks this field up by name
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    private var interfaceEvent: AbstractComboUIEvent<out IUILifecycle?>? = null
    /**
     * Null when the event's lifecyclePresenter is not a ConsentPrivacyPresenter, because of the
     * safe cast in onCreateSafe, so every handler uses ?. and then silently does nothing.
     */
    private var presenter: ConsentPrivacyPresenter? = null

    override fun onCreateSafe(savedInstanceState: Bundle?) {
        // When the patch runtime redirects slot 0, the dispatched call replaces this whole method,
        // including the theme, content view and view setup.
        m__m?.let { rd ->
            if (rd.isRedirect(0)) {
                rd.invocationDispatch(0, this, savedInstanceState)
                return
            }
        }

        // Applied before super and setContentView so the fullscreen, no-action-bar theme is in
        // effect when the layout is inflated.
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)

        super.onCreateSafe(savedInstanceState)
        setContentView(R.layout.activity_consent_privacy)

        // Same key that ConsentPrivacyPluginUIController registers its elements under; the
        // presenter is read from this event rather than created here.
        interfaceEvent = ReplaceableUIManager.getInterfaceEvent("ConsentBanner.Privacy")
        presenter = interfaceEvent?.lifecyclePresenter as? ConsentPrivacyPresenter

        initViews()
    }

    private fun initViews() {
        // Redirecting slot 1 replaces only the view setup, leaving the theme and content view from
        // onCreateSafe in place.
        m__m?.let { rd ->
            if (rd.isRedirect(1)) {
                rd.invocationDispatch(1, this, *ArrayHelper.EMPTY)
                return
            }
        }

        // Resizes the root box to 464 by 326 design units; the cast requires its parent in the
        // layout to be a FrameLayout.
        val container = findViewById<RelativeLayout>(R.id.container)
        val containerParams = container.layoutParams as FrameLayout.LayoutParams
        containerParams.width = UIHelper.getConsentDesignPx(this, 464)
        containerParams.height = UIHelper.getConsentDesignPx(this, 326)
        container.layoutParams = containerParams

        // 24 design units of padding on the left, top and right, but only 10 at the bottom, where
        // the text-style Manage Preferences view sits.
        val padding = UIHelper.getConsentDesignPx(this, 24)
        container.setPadding(
            padding,
            padding,
            padding,
            UIHelper.getConsentDesignPx(this, 10)
        )
        container.setBackgroundDrawable(
            DrawableUtils.createNinePatch(this, Icon.getIcon("sdk/img/m_alert_bg_primary_default.png"))
        )

        val title = findViewById<TextView>(R.id.tvTitle)
        title.text = MultiLangManager.getString("consent_privacy_title")
        title.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this, Text.SIZE_24)
        )
        title.setTextColor(UIConfigCenter.Colors.TITLE_TEXT)

        // Runtime id for the accept-all button, so the description can be anchored above it.
        val redButtonTop = View.generateViewId()
        val btnAcceptAll = MainStyleButton(this)
        // Clearing the state list animator removes the default press elevation animation; Accept
        // Necessary does the same below.
        btnAcceptAll.stateListAnimator = null
        val acceptAllParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            UIHelper.getConsentDesignPx(this, 40)
        )
        // Bottom-up stack: Manage Preferences is pinned to the parent bottom, Accept Necessary
        // sits above it, Accept All above that, and the description above Accept All.
        acceptAllParams.addRule(RelativeLayout.ABOVE, R.id.btnAcceptNecessary)
        acceptAllParams.topMargin = UIHelper.getConsentDesignPx(this, 16)
        btnAcceptAll.layoutParams = acceptAllParams
        btnAcceptAll.id = redButtonTop
        btnAcceptAll.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
        btnAcceptAll.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this, Text.SIZE_16)
        )
        btnAcceptAll.gravity = Gravity.CENTER
        btnAcceptAll.setPadding(0, 0, 0, 0)
        btnAcceptAll.text = MultiLangManager.getString("consent_privacy_accept_all")
        btnAcceptAll.setOnClickListener {
            presenter?.onAcceptAllClicked(interfaceEvent)
        }
        container.addView(btnAcceptAll)

        val content = findViewById<TextView>(R.id.tvDesc)
        val contentParams = content.layoutParams as RelativeLayout.LayoutParams
        contentParams.topMargin = UIHelper.getConsentDesignPx(this, 12)
        contentParams.addRule(RelativeLayout.ABOVE, redButtonTop)
        content.layoutParams = contentParams
        content.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this, Text.SIZE_14)
        )
        content.setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        content.setLineSpacing(
            UIHelper.getConsentDesignPx(this, 3).toFloat(),
            1.0f
        )

        // The content template is formatted with the policy phrase, then hyperlink gets the full
        // text and that phrase so it can mark the phrase inside the builder; a tap on it calls
        // onPrivacyLinkClicked.
        val privacyPolicy = MultiLangManager.getString("consent_privacy_content")
        val privacyText = MultiLangManager.getString("consent_privacy_policy")
        val privacyContent = StringUtils.safeFormat(privacyPolicy, privacyText)
        val spannablePrivacy = SpannableStringBuilder(privacyContent)
        UIHelper.hyperlink(
            content.context,
            Text.SIZE_14,
            privacyContent,
            privacyText,
            spannablePrivacy
        ) {
            presenter?.onPrivacyLinkClicked()
        }
        content.text = spannablePrivacy
        // LinkMovementMethod lets the clickable span receive taps, and the transparent highlight
        // hides the tap highlight.
        content.movementMethod = LinkMovementMethod.getInstance()
        content.highlightColor =
            ContextCompat.getColor(content.context, android.R.color.transparent)


        // Manage Preferences is a word-wrapping text view rather than a button, padded 14 design
        // units on every side.
        val btnManagePreferences = WordWrapTextView(this)
        val horizontalPadding = UIHelper.getConsentDesignPx(this, 14)

        btnManagePreferences.setPadding(
            horizontalPadding,
            horizontalPadding,
            horizontalPadding,
            horizontalPadding
        )
        val manageParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        manageParams.topMargin = UIHelper.getConsentDesignPx(this, 2)
        manageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        btnManagePreferences.layoutParams = manageParams
        // Generated id that the Accept Necessary button's ABOVE rule refers to.
        val doNotSellTop = View.generateViewId()
        btnManagePreferences.id = doNotSellTop
        btnManagePreferences.gravity = Gravity.CENTER
        btnManagePreferences.text = MultiLangManager.getString("consent_privacy_manage_preferences")
        btnManagePreferences.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this, Text.SIZE_16)
        )
        btnManagePreferences.setTextColor(UIConfigCenter.Colors.TEXT_INTERACT)
        btnManagePreferences.setOnClickListener {
            presenter?.onManagePreferencesClicked(interfaceEvent)
        }
        container.addView(btnManagePreferences)

        // Accept Necessary comes from the layout; it gets the same 40-unit height as Accept All
        // and is re-anchored above Manage Preferences.
        val btnAcceptNecessary = findViewById<Button>(R.id.btnAcceptNecessary)
        val acceptNecessaryParams = btnAcceptNecessary.layoutParams as RelativeLayout.LayoutParams
        acceptNecessaryParams.topMargin = UIHelper.getConsentDesignPx(this, 12)
        acceptNecessaryParams.height = UIHelper.getConsentDesignPx(this, 40)
        acceptNecessaryParams.addRule(RelativeLayout.ABOVE, doNotSellTop)
        btnAcceptNecessary.layoutParams = acceptNecessaryParams
        btnAcceptNecessary.stateListAnimator = null
        btnAcceptNecessary.text = MultiLangManager.getString("consent_privacy_accept_necessary")
        btnAcceptNecessary.gravity = Gravity.CENTER
        btnAcceptNecessary.setPadding(0, 0, 0, 0)
        btnAcceptNecessary.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this, Text.SIZE_16)
        )
        btnAcceptNecessary.setTextColor(UIConfigCenter.Colors.BTN_TEXT_SECONDARY)

        // Selector built from two nine-patch images, so the button shows the pressed image while
        // held and the default one otherwise.
        val normalDrawable = DrawableUtils.createNinePatch(btnAcceptNecessary.context, "sdk/img/m_btn_secondary_default.png")
        val pressDrawable = DrawableUtils.createNinePatch(btnAcceptNecessary.context, "sdk/img/m_btn_secondary_pressed.png")
        btnAcceptNecessary.background = DrawableUtils.newSelector(normalDrawable, pressDrawable)

        btnAcceptNecessary.setOnClickListener {
            presenter?.onAcceptNecessaryClicked(interfaceEvent)
        }

        // Runs last, once every view has been added to container.
        UIHelper.setFont(this, container)
    }
}
