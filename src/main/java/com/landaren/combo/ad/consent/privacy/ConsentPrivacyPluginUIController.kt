/*
 * Shows the privacy consent UI through the replaceable-UI system. show creates a
 * ConsentPrivacyPresenter and registers it with ConsentNativeUIManager as the default privacy UI.
 * It then fetches the interface event for "ConsentBanner.Privacy", registers its named elements,
 * shows it and notifies the presenter. Each element carries a localized label and a callback: the
 * title and content callbacks do nothing, while the link and the three button callbacks forward to
 * the presenter held in the field. The string keys match those ConsentPrivacyActivity uses, so
 * both renderings show the same text.
 */
package com.landaren.combo.ad.consent.privacy

import com.landaren.combo.ad.consent.nativeui.ConsentNativeUIManager
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

import org.json.JSONObject

class ConsentPrivacyPluginUIController {

    companion object {
        // Hotfix hook; the patch runtime looks this field up by name
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Set in show before any element is registered; the element callbacks read it when invoked,
     * not when registered.
     */
    private var presenter: ConsentPrivacyPresenter? = null

    fun show() {
        // A slot 0 redirect skips the whole show sequence below.
        m__m?.let { rd ->
            if (rd.isRedirect(0)) {
                rd.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                return
            }
        }

        // Order: presenter registration, element registration, showUI, then onShow, so the
        // presenter is notified only after the UI has been asked to appear.
        val presenter = ConsentPrivacyPresenter("ConsentBanner.Privacy")
        this.presenter = presenter
        ConsentNativeUIManager.registerDefaultConsentPrivacyUI(presenter)
        val interfaceEvent = ReplaceableUIManager.getInterfaceEvent("ConsentBanner.Privacy")
        registerElements(interfaceEvent)
        interfaceEvent.showUI()
        this.presenter?.onShow()
    }

    private fun registerElements(interfaceEvent: AbstractComboUIEvent<out IUILifecycle?>) {
        // A slot 1 redirect replaces all six element registrations.
        m__m?.let { rd ->
            if (rd.isRedirect(1)) {
                rd.invocationDispatch(1, this, interfaceEvent)
                return
            }
        }
        interfaceEvent.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.Privacy.Title",
                { _: JSONObject, _: INormalCallback? -> },
                MultiLangManager.getString("consent_privacy_title"),
                true,
                null
            )
        )
        interfaceEvent.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.Privacy.Content",
                { _: JSONObject, _: INormalCallback? -> },
                MultiLangManager.getString("consent_privacy_content"),
                true,
                null
            )
        )
        interfaceEvent.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.Privacy.Privacy",
                { _: JSONObject, _: INormalCallback? ->
                    presenter?.onPrivacyLinkClicked()
                },
                MultiLangManager.getString("consent_privacy_policy"),
                true,
                null
            )
        )
        interfaceEvent.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.Privacy.ManagePreferencesButton",
                { _: JSONObject, _: INormalCallback? ->
                    presenter?.onManagePreferencesClicked(interfaceEvent)
                },
                MultiLangManager.getString("consent_privacy_manage_preferences"),
                true,
                null
            )
        )
        // The RejectButton element maps to accepting only necessary consent, the same presenter
        // call as the Accept Necessary button in the activity.
        interfaceEvent.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.Privacy.RejectButton",
                { _: JSONObject, _: INormalCallback? ->
                    presenter?.onAcceptNecessaryClicked(interfaceEvent)
                },
                MultiLangManager.getString("consent_privacy_accept_necessary"),
                true,
                null
            )
        )
        interfaceEvent.elementsManager().registerElement(
            ComboElementFactory.baseElement(
                "ConsentBanner.Privacy.AcceptButton",
                { _: JSONObject, _: INormalCallback? ->
                    presenter?.onAcceptAllClicked(interfaceEvent)
                },
                MultiLangManager.getString("consent_privacy_accept_all"),
                true,
                null
            )
        )
    }
}
