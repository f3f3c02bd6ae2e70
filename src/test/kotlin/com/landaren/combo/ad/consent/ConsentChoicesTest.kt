package com.landaren.combo.ad.consent

import android.app.Activity
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.ad.consent.manage.AnalyticalCookiesCheckBoxHandler
import com.landaren.combo.ad.consent.manage.ConsentManagePreferencesPresenter
import com.landaren.combo.ad.consent.privacy.ConsentPrivacyPresenter
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentChoicesTest {

    @Before
    fun setUp() {
        ComboApplication.setGameActivity(Robolectric.buildActivity(Activity::class.java).create().get())
    }

    @Test
    fun savedPreferencesKeepEachToggleAsSet() {
        assertFalse(ConsentModel.userAlreadySet)
        ConsentManagePreferencesPresenter("ConsentBanner.ManagePreferences").onSaveClicked(true, false)
        assertTrue(ConsentModel.userAlreadySet)
        assertTrue(ConsentModel.analyticsCookiesStatus)
        assertFalse(ConsentModel.adCookiesStatus)
    }

    @Test
    fun bannerAcceptAllTurnsBothOnAndAcceptNecessaryBothOff() {
        val presenter = ConsentPrivacyPresenter("ConsentBanner.Privacy")
        presenter.onAcceptAllClicked(null)
        assertTrue(ConsentModel.analyticsCookiesStatus && ConsentModel.adCookiesStatus)
        presenter.onAcceptNecessaryClicked(null)
        assertFalse(ConsentModel.analyticsCookiesStatus || ConsentModel.adCookiesStatus)
    }

    @Test
    fun checkBoxFollowsTheToggleAndIgnoresADetailWithoutState() {
        val event = ReplaceableUIManager.getInterfaceEvent("ConsentBanner.ManagePreferences")
        val box = ComboElementFactory.baseElement(
            "ConsentBanner.ManagePreferences.AnalyticalCookiesCheckBox", { _, _ -> }, "enable", true, null
        ).apply { setChecked(true) }
        event.elementsManager().registerElement(box)
        val handler = AnalyticalCookiesCheckBoxHandler(event)
        val answer = object : INormalCallback {
            override fun onSuccess(result: String?) {}
            override fun onFailed(code: Int, e: Exception?) {}
        }

        handler.invoke(JSONObject().put("checked", false), answer)
        assertFalse(event.elementsManager().getElement(box.tag).isChecked())
        handler.invoke(JSONObject(), answer)
        assertFalse(event.elementsManager().getElement(box.tag).isChecked())
    }
}
