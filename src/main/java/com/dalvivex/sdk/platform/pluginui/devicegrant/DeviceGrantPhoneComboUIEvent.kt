/*
 * Registers the UI elements of the new-device phone verification page under the
 * "Login.OverseaNewDevicePhoneVerify" key and wires their clicks to a DeviceGrantPluginPresenter.
 * prepareUI, kept in the companion, fetches the elements manager of the event registered for that
 * key and adds the message, phone, captcha input, next, get-code, question, back and switch
 * elements in turn. The phone text and the switch's visibility come from the temporary account in
 * SdkConfig as it is when prepareUI runs. Clicks go to the presenter of the registered event when
 * that event is an instance of this class, else to one presenter shared by the companion.
 */
package com.dalvivex.sdk.platform.pluginui.devicegrant

import android.os.Bundle
import android.text.TextUtils
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import org.json.JSONObject

/**
 * 新设备登陆验证 手机验证码 页UI事件注册
 */
abstract class DeviceGrantPhoneComboUIEvent : AbstractComboUIEvent<DeviceGrantPluginPresenter>(
    "Login.OverseaNewDevicePhoneVerify") {

    companion object {
        var pendingBundle: Bundle? = null

        /**
         * Created on first read and then reused; it is only the fallback for when no registered
         * event of this class supplies a presenter.
         */
        private val uiPluginPresenterLazy: Lazy<DeviceGrantPluginPresenter> = lazy {
            DeviceGrantPluginPresenter(
                DeviceGrantPluginModel(),
                DeviceGrantPluginManager()
            )
        }

        private val uiPluginPresenter
            get() = uiPluginPresenterLazy.value

        /**
         * Looked up on each read: if the event registered under the page key is a
         * DeviceGrantPhoneComboUIEvent, its own lifecyclePresenter is returned, otherwise (no
         * event or another type) the shared lazy presenter.
         */
        val presenter
            get() = ((ReplaceableUIManager.getInterfaceEvent("Login.OverseaNewDevicePhoneVerify") as? DeviceGrantPhoneComboUIEvent)?.lifecyclePresenter
                ?: uiPluginPresenter)

        fun prepareUI() {
            val elementFactory = ReplaceableUIManager.getInterfaceEvent("Login.OverseaNewDevicePhoneVerify").elementsManager()
            // Read once here and handed to the back handler, whereas the next and get-code clicks
            // read presenter again when they fire, so they follow whichever event is registered at
            // that time.
            val presenter = this.presenter

            val label = OSTools.getString("suggest_device_grant")
            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.Message",
                    messageHandler,
                    label,
                    true,
                    null
                )
            )

            // Tip text, a line break, then the area code in parentheses and the number, e.g.
            // areaCode 44 and mobile 7000 give "<tip>\n(+44)  7000".
            val phone = "${OSTools.getString("tips_prefix_verify_mobile")}\n(+${SdkConfig.getInstance().getTempAccountEntity()?.areaCode})  ${
                SdkConfig.getInstance().getTempAccountEntity()?.mobile
            }"
            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.Phone",
                    phoneHandler,
                    phone,
                    true,
                    null
                )
            )

            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.CaptchaInput",
                    captchaInputHandler,
                    "",
                    true,
                    OSTools.getString("input_mail_capture")
                )
            )

            val next = OSTools.getString("next")
            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.NextButton",
                    { jsonObject: JSONObject?, normalCallback: INormalCallback? ->
                        jsonObject?.let {
                            // Runs only when the click supplies a JSON object; the age-gate fields
                            // come from the pendingBundle of DeviceGrantEmailComboUIEvent, not
                            // from this class's.
                            val time = DeviceGrantEmailComboUIEvent.pendingBundle?.getString("age_gate_time")
                            val payload = DeviceGrantEmailComboUIEvent.pendingBundle?.getString("age_gate_payload")
                            val thirdPartyReg = DeviceGrantEmailComboUIEvent.pendingBundle?.getBoolean("age_gate_third_party_reg")
                            // An AgeEntity is built only for a non-empty payload; a missing time
                            // becomes "" and a missing flag false, while no bundle at all leaves
                            // the payload null and so ageGate null.
                            val ageGate =
                                if (payload?.isNotEmpty() == true) {
                                    AgeEntity(
                                        time ?: "",
                                        payload,
                                        thirdPartyReg ?: false
                                    )
                                } else {
                                    null
                                }
                            // Sends the "captcha" value of the click JSON with the temporary
                            // account and way "Way_BindMobile"; JSONObject.getString throws
                            // JSONException if that key is absent.
                            DeviceGrantPhoneComboUIEvent.presenter.grant(
                                jsonObject.getString("captcha"),
                                SdkConfig.getInstance().getTempAccountEntity(),
                                "Way_BindMobile",
                                ageGate
                            )
                        }
                    },
                    next,
                    true,
                    null
                )
            )

            val getCode = OSTools.getString("input_get_code")
            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.GetCaptchaButton",
                    { jsonObject: JSONObject?, normalCallback: INormalCallback? ->
                        val account = SdkConfig.getInstance().getTempAccountEntity()
                        // Checks the temporary account's email and mobile for the phone way,
                        // passing the click's normalCallback through unchanged.
                        DeviceGrantPhoneComboUIEvent.presenter.check(
                            account.email,
                            account.mobile,
                            "Way_BindMobile",
                            normalCallback
                        )
                    },
                    getCode,
                    true,
                    null
                )
            )

            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.QuestionButton",
                    questionHandler,
                    "",
                    true,
                    null
                )
            )

            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.BackButton",
                    backHandler(presenter),
                    "",
                    true,
                    null
                )
            )

            val switch = OSTools.getString("other_way_verification")
            // The switch shows only when the temporary account has both a non-empty email and a
            // non-empty mobile; a missing account or either field empty hides it.
            val canBeDisplayed =
                !TextUtils.isEmpty(SdkConfig.getInstance().getTempAccountEntity()?.email) && !TextUtils.isEmpty(
                    SdkConfig.getInstance().getTempAccountEntity()?.mobile
                )
            elementFactory.registerElement(
                ComboElementFactory.baseElement(
                    "Login.OverseaNewDevicePhoneVerify.SwitchButton",
                    switchHandler,
                    switch,
                    canBeDisplayed,
                    null
                )
            )
        }
    }

    /**
     * Each event instance makes its own presenter on first access, and the companion's presenter
     * returns it when this instance is the registered event.
     */
    override val lifecyclePresenter: DeviceGrantPluginPresenter by lazy {
        DeviceGrantPluginPresenter(
            DeviceGrantPluginModel(),
            DeviceGrantPluginManager()
        )
    }
}
