/*
 * Acts as the click handler for the analytical checkbox: it copies the boolean "checked" value
 * from the event detail onto the element
 * ConsentBanner.ManagePreferences.AnalyticalCookiesCheckBox, so the save button reads the user's
 * latest choice.
 */
package com.landaren.combo.ad.consent.manage

import com.landaren.combo.ad.consent.ConsentDataReporter
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import kotlin.jvm.functions.Function2
import org.json.JSONException
import org.json.JSONObject

class AnalyticalCookiesCheckBoxHandler(private val event: AbstractComboUIEvent<out IUILifecycle>) :
    (JSONObject, INormalCallback) -> Unit {
    override fun invoke(detailObj: JSONObject, callback: INormalCallback) {
        try {
            // getBoolean throws JSONException when "checked" is absent or not a boolean, which
            // skips setChecked and leaves the box unchanged.
            val isChecked = detailObj.getBoolean("checked")
            event.elementsManager().getElement("ConsentBanner.ManagePreferences.AnalyticalCookiesCheckBox")
                .setChecked(isChecked)
        } catch (e: JSONException) {
            ConsentDataReporter.h5logReport("showManagePreferencesDialog ANALYTICAL_COOKIES_CHECKBOX JSONException: ${e.message}")
        }
    }
}
