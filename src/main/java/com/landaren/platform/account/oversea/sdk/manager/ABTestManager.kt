package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.TorvoVexNonUI
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchStatusMap
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils

internal object ABTestManager {
    private const val TAG = "ABTest Manager"
    private const val FEATURE_AB_TEST_KEY = "ABTest"
    var isUiV2Enable: Boolean? = null

    /**
     * The "ui_v2" feature switch of switchMap, remembered in isUiV2Enable. Without a map it gives
     * the remembered value: the diagnostic log asks for it on every line, and reading the switches
     * logs itself.
     */
    fun isUiV2Enable(switchMap: SwitchStatusMap? = null): Boolean? =
        if (switchMap == null) isUiV2Enable else switchMap.uiV2.also { isUiV2Enable = it }

    /**
     * The debug switch takes priority over the feature switch. A null feature result counts as
     * disabled, because only == true enables UI V2.
     */
    fun isUiV2Enabled(): Boolean {
        return if (SignInDebugHelper.enableUiSwitch) {
            LogUtils.d("Ignore AB Result, Enable UI V2: ${SignInDebugHelper.enableUiV2} (true means UI 2.0)", tag = TAG)
            SignInDebugHelper.enableUiV2
        } else if (isUiV2Enable(TorvoVexNonUI.featureSwitch) == true) {
            LogUtils.d("Feature Switch of ui_v2 is enable: ${isUiV2Enable(TorvoVexNonUI.featureSwitch)}", tag = TAG)
            true
        } else {
          LogUtils.d("Feature Switch of ui_v2 is not enable: ${isUiV2Enable(TorvoVexNonUI.featureSwitch)}", tag = TAG)
            false
        }
    }
}
