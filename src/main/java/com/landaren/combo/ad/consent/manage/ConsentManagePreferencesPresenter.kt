package com.landaren.combo.ad.consent.manage

import com.landaren.combo.ad.consent.ConsentDataReporter
import com.landaren.combo.ad.consent.ConsentModel
import com.landaren.combo.plugin.ui.BaseInterfacePresenterWithOutSub
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * Serves the manage-preferences screen: "save" stores the two optional cookie choices as the user
 * set them, "accept essential" stores both off; either closes the screen.
 */
class ConsentManagePreferencesPresenter(interfaceId: String) : BaseInterfacePresenterWithOutSub(interfaceId) {

    fun onShow() {
        ConsentDataReporter.logI("manage preferences shown")
    }

    fun onSaveClicked(analyticalCookiesStatus: Boolean, adCookiesStatus: Boolean) =
        save(analyticalCookiesStatus, adCookiesStatus)

    fun onAcceptNecessaryClicked() = save(analytics = false, ad = false)

    private fun save(analytics: Boolean, ad: Boolean) {
        ConsentModel.saveAnalyticsCookiesStatus(analytics)
        ConsentModel.saveAdCookiesStatus(ad)
        ConsentDataReporter.reportChoice("manage_preferences", analytics, ad)
        ReplaceableUIManager.closeUserInterface(interfaceId)
    }
}
