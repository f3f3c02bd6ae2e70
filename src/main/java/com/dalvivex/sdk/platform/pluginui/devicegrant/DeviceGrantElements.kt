package com.dalvivex.sdk.platform.pluginui.devicegrant

import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.landaren.combo.interf.INormalCallback
import org.json.JSONObject

// The presenter factories and element actions of the two new-device grant pages (email page:
// prepareUiCallback1..8, phone page: the named handlers).

/** Builds the presenter an event owns. */
internal val lifecyclePresenterInit: () -> DeviceGrantPluginPresenter =
    { DeviceGrantPluginPresenter(DeviceGrantPluginModel(), DeviceGrantPluginManager()) }

/** Builds the shared presenter used when the registered event is not a device-grant one. */
internal val uiPluginPresenterInit: () -> DeviceGrantPluginPresenter = lifecyclePresenterInit

/** Texts and the code input: the page shows or reads them, they do nothing when pressed. */
private val display: (JSONObject, INormalCallback) -> Unit = { _, _ -> }

/** Opens the page that explains the device grant. */
private val help: (JSONObject, INormalCallback) -> Unit =
    { _, _ -> LoginManager.getInstance().showWeb(MDKOverSeaDomain.getGrantHelpUrl(), null) }

internal val prepareUiCallback1 = display
internal val prepareUiCallback2 = display
internal val prepareUiCallback3 = display
internal val prepareUiCallback6 = help

/** Back from the email page with [presenter]. */
internal fun prepareUiCallback7(presenter: DeviceGrantPluginPresenter): (JSONObject, INormalCallback) -> Unit =
    { _, _ -> presenter.manager.back(DeviceGrantPluginManager.WAY_EMAIL) }

/** From the email page to the phone page. */
internal val prepareUiCallback8: (JSONObject, INormalCallback) -> Unit =
    { _, _ -> DeviceGrantEmailComboUIEvent.presenter.manager.switchWay(DeviceGrantPluginManager.WAY_EMAIL) }

internal val messageHandler = display
internal val phoneHandler = display
internal val captchaInputHandler = display
internal val questionHandler = help

/** Back from the phone page with [presenter]. */
internal fun backHandler(presenter: DeviceGrantPluginPresenter): (JSONObject, INormalCallback) -> Unit =
    { _, _ -> presenter.manager.back(DeviceGrantPluginManager.WAY_MOBILE) }

/** From the phone page to the email page. */
internal val switchHandler: (JSONObject, INormalCallback) -> Unit =
    { _, _ -> DeviceGrantPhoneComboUIEvent.presenter.manager.switchWay(DeviceGrantPluginManager.WAY_MOBILE) }
