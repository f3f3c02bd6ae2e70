/*
 * Builds a fullscreen consent-preferences screen with three cards (necessary, analytical,
 * advertising) and two buttons, and passes the user's choices to a presenter looked up through
 * ReplaceableUIManager. onCreateSafe sets the theme, inflates the layout and finds the presenter;
 * initViews then sizes the container, styles the title, calls initButtons and runs initItemViews
 * once per card. initItemViews keeps the analytical and advertising switches in fields, and
 * SaveClickListener reads their checked states at click time. Every method and listener first asks
 * its class's static RuntimeDirector in m__m whether its index is redirected, and if so hands the
 * call to invocationDispatch instead of running its own body.
 */
package com.landaren.combo.ad.consent.manage

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.torvinor.support.base.BaseUIEventActivity
import com.torvinor.support.base.Icon
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.MainStyleButton
import com.landaRen.support.utils.DrawableUtils
import com.landaren.analytics.access.R
import com.landaren.combo.ad.consent.ConsentModel
import com.landaren.combo.ad.consent.nativeui.SwitchButton
import com.landaren.combo.ad.consent.nativeui.UIHelper
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class ConsentManagePreferencesActivity : BaseUIEventActivity() {

    /**
     * Holds the UI event registered under the key "ConsentBanner.ManagePreferences", or null when
     * the manager returns none.
     */
    private var interfaceEvent: AbstractComboUIEvent<out IUILifecycle>? = null
    /**
     * Stays null when the event is missing or its lifecyclePresenter is not a
     * ConsentManagePreferencesPresenter; both button clicks then do nothing because they call
     * through ?. on this field.
     */
    private var presenter: ConsentManagePreferencesPresenter? = null

    /**
     * Set only by initItemViews for the analytical and advertising cards; while null, a save click
     * reports that category as false.
     */
    private var switchAnalytics: SwitchButton? = null
    private var switchAd: SwitchButton? = null

    override fun onCreateSafe(savedInstanceState: Bundle?) {
        // The activity's own methods use redirect indices 0 to 3, one per method, while each
        // listener class has its own m__m and uses index 0.
        m__m?.let { runtime ->
            if (runtime.isRedirect(0)) {
                runtime.invocationDispatch(0, this, savedInstanceState)
                return
            }
        }
        // Applied before the base call and before setContentView, so the fullscreen no-action-bar
        // theme is already in force when the layout is inflated.
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        super.onCreateSafe(savedInstanceState)

        setContentView(R.layout.activity_manage_preferences)
        // The also block fills presenter from the same event; the safe cast gives null rather than
        // throwing on a different presenter type.
        interfaceEvent = ReplaceableUIManager.getInterfaceEvent("ConsentBanner.ManagePreferences").also {
            presenter = it?.lifecyclePresenter as? ConsentManagePreferencesPresenter
        }

        // Must follow setContentView, because initViews and the methods it calls look up views
        // with findViewById.
        initViews()
    }

    private fun initViews() {
        m__m?.let { runtime ->
            if (runtime.isRedirect(1)) {
                runtime.invocationDispatch(1, this, *ArrayHelper.EMPTY)
                return
            }
        }
        val container: RelativeLayout = findViewById(R.id.container)
        (container.layoutParams as FrameLayout.LayoutParams).let {
            // The 484 by 374 design-unit box and the 24-unit padding below are converted to pixels
            // by UIHelper.getConsentDesignPx.
            it.width = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 484)
            it.height = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 374)
            container.layoutParams = it
        }
        val contentPadding = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 24)
        container.setPadding(contentPadding, contentPadding, contentPadding, contentPadding)
        container.setBackgroundDrawable(
            DrawableUtils.createNinePatch(
                this@ConsentManagePreferencesActivity,
                Icon.getIcon("sdk/img/m_alert_bg_primary_default.png")
            )
        )
        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = MultiLangManager.getString("consent_preferences_title")
        tvTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this@ConsentManagePreferencesActivity, Text.SIZE_24)
        )
        tvTitle.setTextColor(UIConfigCenter.Colors.TITLE_TEXT)

        // Called before the cards are set up; it adds the save button to container and rewires the
        // scroll view's position around it.
        initButtons(container)

        initItemViews(findViewById<View>(R.id.itemNecessary))
        initItemViews(findViewById<View>(R.id.itemAnalytical))
        initItemViews(findViewById<View>(R.id.itemAd))

        // Runs last, so the save button created in initButtons is already a child of container
        // when container is passed to setFont.
        UIHelper.setFont(this@ConsentManagePreferencesActivity, container)
    }

    private fun initButtons(container: RelativeLayout) {
        m__m?.let { runtime ->
            if (runtime.isRedirect(2)) {
                runtime.invocationDispatch(2, this, container)
                return
            }
        }
        // Built in code rather than taken from the layout. The vertical chain becomes: scroll view
        // below the title and above this button, and this button above btnAcceptNecessary.
        val btnSaveAndAccept = MainStyleButton(this@ConsentManagePreferencesActivity)
        // Clearing the state list animator removes the default press elevation animation that
        // Android buttons get.
        btnSaveAndAccept.stateListAnimator = null
        RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 40),
        ).let {
            it.addRule(RelativeLayout.ABOVE, R.id.btnAcceptNecessary)
            it.topMargin = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 16)
            btnSaveAndAccept.layoutParams = it
        }
        // Needs a fresh id because the scroll view's ABOVE rule further down refers to it; the id
        // must be set before that rule is added.
        btnSaveAndAccept.id = View.generateViewId()
        btnSaveAndAccept.setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
        btnSaveAndAccept.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this@ConsentManagePreferencesActivity, Text.SIZE_16)
        )
        btnSaveAndAccept.gravity = Gravity.CENTER
        btnSaveAndAccept.setPadding(0, 0, 0, 0)
        btnSaveAndAccept.text =
            MultiLangManager.getString("consent_preferences_save_and_accept")
        btnSaveAndAccept.setOnClickListener(SaveClickListener(this@ConsentManagePreferencesActivity))
        container.addView(btnSaveAndAccept)

        val scrollView: ScrollView = findViewById<ScrollView>(R.id.scrollView)
        (scrollView.layoutParams as RelativeLayout.LayoutParams).let {
            it.addRule(RelativeLayout.ABOVE, btnSaveAndAccept.id)
            it.addRule(RelativeLayout.BELOW, R.id.tvTitle)
            it.topMargin = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 12)
            scrollView.layoutParams = it
        }

        val btnAcceptNecessary: Button = findViewById<Button>(R.id.btnAcceptNecessary)
        (btnAcceptNecessary.layoutParams as RelativeLayout.LayoutParams).let {
            it.topMargin =
                UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 12)
            it.height =
                UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 40)
            btnAcceptNecessary.layoutParams = it
        }
        btnAcceptNecessary.stateListAnimator = null
        btnAcceptNecessary.text =
            MultiLangManager.getString("consent_preferences_accept_essential")
        btnAcceptNecessary.gravity = Gravity.CENTER
        btnAcceptNecessary.setPadding(0, 0, 0, 0)
        btnAcceptNecessary.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this@ConsentManagePreferencesActivity, Text.SIZE_16)
        )
        btnAcceptNecessary.setTextColor(UIConfigCenter.Colors.BTN_TEXT_SECONDARY)

        // The background is a selector built from the secondary-button default image and its
        // pressed image, so the button shows the pressed art while touched.
        val checkDrawable = DrawableUtils.createNinePatch(
            btnAcceptNecessary.context,
            "sdk/img/m_btn_secondary_pressed.png"
        )
        val normalDrawable = DrawableUtils.createNinePatch(
            btnAcceptNecessary.context,
            "sdk/img/m_btn_secondary_default.png"
        )
        btnAcceptNecessary.background = DrawableUtils.newSelector(normalDrawable, checkDrawable)
        btnAcceptNecessary.setOnClickListener(AcceptNecessaryClickListener(this@ConsentManagePreferencesActivity))

    }

    /**
     * All three cards share the same child ids (tvItemTitle, tvItemDesc, switchItem,
     * tvItemShowDesc), so styling is common and the when block at the end picks texts and switch
     * state by the card's own id.
     */
    private fun initItemViews(itemView: View) {
        m__m?.let { runtime ->
            if (runtime.isRedirect(3)) {
                runtime.invocationDispatch(3, this, itemView)
                return
            }
        }
        val tvTitle: TextView = itemView.findViewById(R.id.tvItemTitle)
        tvTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this@ConsentManagePreferencesActivity, Text.SIZE_16)
        )
        tvTitle.setTextColor(UIConfigCenter.Colors.TITLE_TEXT)

        val tvDesc: TextView = itemView.findViewById(R.id.tvItemDesc)
        (tvDesc.layoutParams as RelativeLayout.LayoutParams).let {
            it.topMargin = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 8)
            tvDesc.layoutParams = it
        }
        tvDesc.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this@ConsentManagePreferencesActivity, Text.SIZE_14)
        )
        tvDesc.setTextColor(UIConfigCenter.Colors.BODY_TEXT)
        tvDesc.setLineSpacing(
            UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 3).toFloat(),
            1.0f
        )
        // Each description starts hidden, which is the state ShowDescClickListener expects on the
        // first tap.
        tvDesc.visibility = View.GONE

        val checkedView: SwitchButton = itemView.findViewById(R.id.switchItem)
        (checkedView.layoutParams as RelativeLayout.LayoutParams).let {
            it.marginStart = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 4)
            it.width = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 40)
            checkedView.layoutParams = it
        }

        val tvShowDesc: TextView = itemView.findViewById(R.id.tvItemShowDesc)
        (tvShowDesc.layoutParams as RelativeLayout.LayoutParams).let {
            it.topMargin = UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 4)
            tvShowDesc.layoutParams = it
        }
        tvShowDesc.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UIHelper.getDesignTextSizePx(this@ConsentManagePreferencesActivity, Text.SIZE_14)
        )
        tvShowDesc.setTextColor(UIConfigCenter.Colors.TEXT_INTERACT)
        tvShowDesc.setOnClickListener(ShowDescClickListener(tvShowDesc, tvDesc))

        // Each card gets a rectangle background with a 5-unit corner radius, filled with the
        // module fill colour, plus 12 units of horizontal and 8 of vertical padding.
        itemView.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius =
                UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 5).toFloat()
            setColor(UIConfigCenter.Colors.MODULE_FILL)
        }

        val paddingVertical =
            UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 8)
        val paddingHorizontal =
            UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 12)
        itemView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        // The when has no else branch, so a card with any other id is styled but gets no texts and
        // no switch state.
        when (itemView.id) {
            R.id.itemNecessary -> {
                tvTitle.text =
                    MultiLangManager.getString("consent_preferences_essential_text")
                tvDesc.text =
                    MultiLangManager.getString("consent_preferences_essential_description")
                tvShowDesc.text =
                    MultiLangManager.getString("consent_preferences_show_details")
                // The necessary switch is forced on and disabled. It is not stored in a field, so
                // saving never reads it.
                checkedView.setChecked(true)
                checkedView.setDisable(true)
            }

            R.id.itemAnalytical -> {
                tvTitle.text =
                    MultiLangManager.getString("consent_preferences_analytical_text")
                tvDesc.text =
                    MultiLangManager.getString("consent_preferences_analytical_description")
                tvShowDesc.text =
                    MultiLangManager.getString("consent_preferences_show_details")
                // If the user has not yet set consent, the switch defaults to on; otherwise it
                // shows ConsentModel.analyticsCookiesStatus. For example, userAlreadySet true with
                // status false shows the switch off.
                checkedView.setChecked(
                    if (ConsentModel.userAlreadySet) ConsentModel.analyticsCookiesStatus else true)
                switchAnalytics = checkedView
                (itemView.layoutParams as LinearLayout.LayoutParams).let {
                    it.topMargin =
                        UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 8)
                    itemView.layoutParams = it
                }
            }

            R.id.itemAd -> {
                tvTitle.text =
                    MultiLangManager.getString("consent_preferences_advertising_text")
                tvDesc.text =
                    MultiLangManager.getString("consent_preferences_advertising_description")
                tvShowDesc.text =
                    MultiLangManager.getString("consent_preferences_show_details")
                // Same rule as the analytical card, but using adCookiesStatus: on by default until
                // the user has set consent.
                checkedView.setChecked(
                    if (ConsentModel.userAlreadySet) ConsentModel.adCookiesStatus else true)
                switchAd = checkedView
                (itemView.layoutParams as LinearLayout.LayoutParams).let {
                    it.topMargin =
                        UIHelper.getConsentDesignPx(this@ConsentManagePreferencesActivity, 8)
                    itemView.layoutParams = it
                }
            }
        }

    }

    /**
     * Reads both switches only when clicked, so the presenter receives whatever the user toggled
     * since the screen opened.
     */
    private class SaveClickListener(private val activity: ConsentManagePreferencesActivity) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            m__m?.let { runtime ->
                if (runtime.isRedirect(0)) {
                    runtime.invocationDispatch(0, this, v)
                    return
                }
            }
            // A missing switch is reported as false. A null presenter skips the call entirely.
            activity.presenter?.onSaveClicked(
                activity.switchAnalytics?.getChecked() ?: false,
                activity.switchAd?.getChecked() ?: false
            )
        }

        /**
         * Redirect hook for this listener class alone, checked with index 0 at the top of onClick.
         */
        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }
    }

    /**
     * Forwards the click without any switch values; the presenter's onAcceptNecessaryClicked takes
     * no arguments.
     */
    private class AcceptNecessaryClickListener(private val activity: ConsentManagePreferencesActivity) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            m__m?.let { runtime ->
                if (runtime.isRedirect(0)) {
                    runtime.invocationDispatch(0, this, v)
                    return
                }
            }
            activity.presenter?.onAcceptNecessaryClicked()
        }

        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }
    }

    /** Toggles the item description and the show/hide label. */
    private class ShowDescClickListener(
        private val tvShowDesc: TextView,
        private val tvDesc: TextView
    ) : View.OnClickListener {
        /**
         * Chooses the branch from the description's current visibility. Because initItemViews
         * starts it as GONE, the first tap shows it and switches the label to the hide text, and
         * the second tap reverts both.
         */
        override fun onClick(v: View?) {
            m__m?.let { runtime ->
                if (runtime.isRedirect(0)) {
                    runtime.invocationDispatch(0, this, v)
                    return
                }
            }
            if (tvDesc.visibility == View.GONE) {
                tvDesc.visibility = View.VISIBLE
                tvShowDesc.text =
                    MultiLangManager.getString("consent_preferences_hide_details")
            } else {
                tvDesc.visibility = View.GONE
                tvShowDesc.text =
                    MultiLangManager.getString("consent_preferences_show_details")
            }
        }

        /**
         * Redirect hook for this listener class, checked with index 0 in onClick.
         */
        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
