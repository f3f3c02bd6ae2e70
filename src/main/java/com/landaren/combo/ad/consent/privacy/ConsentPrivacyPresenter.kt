/*
 * Handles the cookie banner's button taps. Each choice writes both cookie flags to ConsentModel,
 * reports them through ConsentDataReporter and then closes the banner through the UI event.
 * Opening the preferences screen and opening the privacy link save nothing here.
 */
package com.landaren.combo.ad.consent.privacy

import android.content.Intent
import android.net.Uri
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.ad.consent.ConsentDataReporter
import com.landaren.combo.ad.consent.ConsentModel
import com.landaren.combo.ad.consent.manage.ConsentManagePreferencesPluginUIController
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.BaseInterfacePresenterWithOutSub
import com.landaren.combo.plugin.ui.IUILifecycle

/**
 * Serves the cookie banner: "accept all" turns analytics and advertising cookies on, "accept
 * necessary" leaves both off, "manage" swaps the banner for the preferences screen, and the
 * privacy link opens the settings' "consentPrivacyPolicy" page.
 */
class ConsentPrivacyPresenter(interfaceId: String) : BaseInterfacePresenterWithOutSub(interfaceId) {

    fun onShow() {
        ConsentDataReporter.logI("privacy banner shown")
    }

    fun onAcceptAllClicked(event: AbstractComboUIEvent<out IUILifecycle?>?) = choose(event, analytics = true, ad = true)

    fun onAcceptNecessaryClicked(event: AbstractComboUIEvent<out IUILifecycle?>?) = choose(event, analytics = false, ad = false)

    /**
     * The banner is closed before the preferences screen opens; that screen's own presenter saves
     * the final choice.
     */
    fun onManagePreferencesClicked(event: AbstractComboUIEvent<out IUILifecycle?>?) {
        event?.closeUI()
        ConsentManagePreferencesPluginUIController().show()
    }

    fun onPrivacyLinkClicked() {
        // An empty url or no current activity opens nothing and is reported to the H5 log instead;
        // the url is quoted in the message, so an empty entry shows as ''.
        val url = ConfigCenter.currentConfig().url("consentPrivacyPolicy")
        val activity = ComboApplication.getCurrentActivity()
        if (url.isEmpty() || activity == null) {
            ConsentDataReporter.h5logReport("privacy policy not opened (url: '$url')")
            return
        }
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Both flags are saved before reporting and closing; with a null event the choice is still
     * saved, but the banner stays open.
     */
    private fun choose(event: AbstractComboUIEvent<out IUILifecycle?>?, analytics: Boolean, ad: Boolean) {
        ConsentModel.saveAnalyticsCookiesStatus(analytics)
        ConsentModel.saveAdCookiesStatus(ad)
        ConsentDataReporter.reportChoice("privacy_banner", analytics, ad)
        event?.closeUI()
    }
}
