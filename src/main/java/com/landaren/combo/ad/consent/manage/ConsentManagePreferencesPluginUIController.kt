/*
 * Builds and shows the manage-preferences consent dialog. show() creates a fresh presenter and
 * registers it with the native UI manager. It then fetches the interface event for
 * ConsentBanner.ManagePreferences and registers the elements on that event's element manager: a
 * title, save and reject buttons, and for each of the essential, analytical and advertising
 * sections a title, a checkbox, a detail button and the detail text. Only after that does it show
 * the UI and call onShow. Button handlers read the checkbox states back by element name and pass
 * them to the stored presenter. Detail buttons choose between expand and collapse by comparing
 * their current localized label.
 */
package com.landaren.combo.ad.consent.manage

import com.landaren.combo.ad.consent.ConsentModel
import com.landaren.combo.ad.consent.nativeui.ConsentNativeUIManager
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONArray

class ConsentManagePreferencesPluginUIController {

    /**
     * Replaced on every show(). The button lambdas read this field when clicked instead of
     * capturing tempPresenter, so once show() has run again, clicks on older elements also reach
     * the newest presenter.
     */
    private var presenter: ConsentManagePreferencesPresenter? = null

    private var essentialDetailShown = false
    private var adDetailShown = false
    private var personalDetailShown = false

    /**
     * Called first in show(), so every opening starts with all three detail flags false.
     */
    private fun reset() {
        essentialDetailShown = false
        adDetailShown = false
        personalDetailShown = false
    }

    fun show(): ConsentManagePreferencesPresenter {
        reset()
        // Both the presenter and the event lookup below use the name
        // ConsentBanner.ManagePreferences, which ties the registered elements to the dialog this
        // presenter drives.
        val tempPresenter = ConsentManagePreferencesPresenter("ConsentBanner.ManagePreferences")
        presenter = tempPresenter
        ConsentNativeUIManager.registerDefaultConsentManagePreferencesUI(tempPresenter)
        val event = ReplaceableUIManager.getInterfaceEvent("ConsentBanner.ManagePreferences")
        registerCommonElements(event)
        registerEssentialElements(event)
        registerAnalyticalElements(event)
        registerAdElements(event)
        // The UI is shown only after all four groups are registered, and the presenter's onShow
        // runs after the display call.
        event.showUI()
        tempPresenter.onShow()
        return tempPresenter
    }

    /**
     * Registers the title and the two action buttons. The ignored two-argument lambdas take the
     * same handler slot that the checkbox handler classes fill.
     */
    private fun registerCommonElements(event: AbstractComboUIEvent<out IUILifecycle>) {
        // [起]露出的标题
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.Title",
                { _, _ -> },
                MultiLangManager.getString("consent_preferences_title"),
                true,
                null
            )
        )

        // [承]保存按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.SavePreferencesButton",
                { _, _ ->
                    val analyticalCookiesStatus =
                        event.elementsManager().getElement("ConsentBanner.ManagePreferences.AnalyticalCookiesCheckBox")
                            .isChecked()
                    val adCookiesStatus = event.elementsManager()
                        .getElement("ConsentBanner.ManagePreferences.AdvertisingCookiesCheckBox").isChecked()
                    // Both states are read when the button is clicked, so they reflect whatever
                    // the checkbox handlers last set. For example, analytical unchecked and
                    // advertising checked gives onSaveClicked(false, true).
                    presenter?.onSaveClicked(analyticalCookiesStatus, adCookiesStatus)
                },
                MultiLangManager.getString("consent_preferences_save_and_accept"),
                true,
                null
            )
        )
        // [承]拒绝非必要cookie的按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.RejectButton",
                { _, _ ->
                    presenter?.onAcceptNecessaryClicked()
                },
                MultiLangManager.getString("consent_preferences_accept_essential"),
                true,
                null
            )
        )
    }

    /**
     * Registers the advertising section: the title, the checkbox wired to
     * AdvertisingCookiesCheckBoxHandler, the detail toggle and the detail text it expands.
     */
    private fun registerAdElements(event: AbstractComboUIEvent<out IUILifecycle>) {
        // [承]露出的标题
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AdvertisingCookiesTitle",
                { _, _ -> },
                MultiLangManager.getString("consent_preferences_advertising_text"),
                true,
                null
            )
        )
        // [承]露出的控制按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AdvertisingCookiesCheckBox",
                AdvertisingCookiesCheckBoxHandler(event),
                "enable",
                true,
                null
            ).apply {
                // Until ConsentModel.userAlreadySet becomes true, the box starts checked. After
                // that it shows the stored adCookiesStatus, so a saved false opens unchecked.
                setChecked(if (!ConsentModel.userAlreadySet) true else ConsentModel.adCookiesStatus)
            }
        )
        // [转]详情按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AdvertisingCookiesDetailButton",
                { _, _ ->
                    updateDetailUI(
                        event,
                        "ConsentBanner.ManagePreferences.AdvertisingCookiesDetailButton",
                        "ConsentBanner.ManagePreferences.AdvertisingCookiesDetailContent"
                    )
                },
                MultiLangManager.getString("consent_preferences_show_details"),
                true,
                null
            )
        )
        // [转]隐藏中的详情内容
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AdvertisingCookiesDetailContent",
                { _, _ -> },
                MultiLangManager.getString("consent_preferences_advertising_description"),
                true,
                null
            )
        )
    }

    /**
     * Registers the analytical section with the same four elements as the advertising one. The
     * save button reads this checkbox by the name registered here.
     */
    private fun registerAnalyticalElements(event: AbstractComboUIEvent<out IUILifecycle>) {
        // [承]露出的标题
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AnalyticalCookiesTitle",
                { _, _ -> },
                MultiLangManager.getString("consent_preferences_analytical_text"),
                true,
                null
            )
        )
        // [承]露出的控制按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AnalyticalCookiesCheckBox",
                AnalyticalCookiesCheckBoxHandler(event),
                "enable",
                true,
                null
            ).apply {
                // Uses the same default rule as the advertising box: checked until the user has
                // set a choice, then the saved analyticsCookiesStatus.
                setChecked(if (!ConsentModel.userAlreadySet) true else ConsentModel.analyticsCookiesStatus)
            }
        )
        // [转]详情按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AnalyticalCookiesDetailButton",
                { _, _ ->
                    updateDetailUI(
                        event,
                        "ConsentBanner.ManagePreferences.AnalyticalCookiesDetailButton",
                        "ConsentBanner.ManagePreferences.AnalyticalCookiesDetailContent"
                    )
                },
                MultiLangManager.getString("consent_preferences_show_details"),
                true,
                null
            )
        )
        // [转]隐藏中的详情内容
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.AnalyticalCookiesDetailContent",
                { _, _ -> },
                MultiLangManager.getString("consent_preferences_analytical_description"),
                true,
                null
            )
        )
    }

    /**
     * Registers the essential section. Its checkbox has a no-op handler, and the save button never
     * reads it.
     */
    private fun registerEssentialElements(event: AbstractComboUIEvent<out IUILifecycle>) {
        // [承]露出的标题
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.EssentialCookiesTitle",
                { _, _ -> },
                MultiLangManager.getString("consent_preferences_essential_text"),
                true,
                null
            )
        )
        // [承]露出的控制按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.EssentialCookiesCheckBox",
                { _, _ -> },
                "disable",
                true,
                null
            ).apply {
                // Always starts checked and is registered with "disable" rather than "enable", so
                // this screen does not let the user change essential cookies.
                setChecked(true)
            }
        )
        // [转]详情按钮
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.EssentialCookiesDetailButton",
                { _, _ ->
                    updateDetailUI(
                        event,
                        "ConsentBanner.ManagePreferences.EssentialCookiesDetailButton",
                        "ConsentBanner.ManagePreferences.EssentialCookiesDetailContent"
                    )
                },
                MultiLangManager.getString("consent_preferences_show_details"),
                true,
                null
            )
        )
        // [转]隐藏中的详情内容
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.ManagePreferences.EssentialCookiesDetailContent",
                { _, _ -> },
                MultiLangManager.getString("consent_preferences_essential_description"),
                true,
                null
            )
        )
    }

    /**
     * Expands or collapses the detail content and switches the button text.
     * [buttonElement] the name of the detail button
     * [contentElement] the name of the detail content
     */
    private fun updateDetailUI(
        event: AbstractComboUIEvent<out IUILifecycle>,
        buttonElement: String,
        contentElement: String,
    ) {
        // The content element's name is wrapped in a one-item JSON array, for example
        // ["ConsentBanner.ManagePreferences.EssentialCookiesDetailContent"], which becomes the
        // payload of the expand or collapse message.
        val jsonArray = JSONArray()
        jsonArray.put(contentElement)
        // The label is read once, before it is changed below, so the message choice and the new
        // label both depend on this old value.
        val text = event.elementsManager().getElement(buttonElement).getText()
        // 1: expand, 2: collapse
        if (text == MultiLangManager.getString("consent_preferences_show_details")) {
            event.notifyMessage(1, jsonArray.toString())
        } else {
            // Any label other than the show-details string collapses, and that includes the
            // hide-details text.
            event.notifyMessage(2, jsonArray.toString())
        }
        // The same button is fetched again by name. Its label flips between the show and hide
        // strings, so the next click sends the opposite message.
        val changeElement = event.elementsManager().getElement(buttonElement)
        if (text == MultiLangManager.getString("consent_preferences_show_details")) {
            changeElement.setText(MultiLangManager.getString("consent_preferences_hide_details"))
        } else {
            changeElement.setText(MultiLangManager.getString("consent_preferences_show_details"))
        }
        val array =
            mutableListOf<ComboElement>()
        array.add(changeElement)
        // Only the button is passed to updateUI. The content's visibility is driven by the
        // notifyMessage call above.
        event.updateUI(array)
    }
}
