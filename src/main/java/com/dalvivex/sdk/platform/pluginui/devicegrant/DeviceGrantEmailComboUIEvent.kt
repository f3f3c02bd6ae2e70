/*
 * Builds the new-device email verification screen by registering its elements with the elements
 * manager of the event found under the "Login.OverseaNewDeviceEmailVerify" key. The companion's
 * presenter getter chooses which presenter the buttons talk to. It uses the registered event's own
 * lifecycle presenter when that event is one of these classes, and otherwise a shared fallback.
 * The next button builds an optional age-gate entity from pendingBundle and calls grant. The
 * get-captcha button calls check with the temporary account's email and mobile, both using
 * "Way_Email".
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
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity

/**
 * desc   : 新设备邮箱验证
 */
abstract class DeviceGrantEmailComboUIEvent :
    AbstractComboUIEvent<DeviceGrantPluginPresenter>("Login.OverseaNewDeviceEmailVerify") {

    /**
     * Created lazily on first access through lifecyclePresenterInit, so an instance builds its
     * presenter only when something reads it, for example through the companion getter.
     */
    override val lifecyclePresenter: DeviceGrantPluginPresenter by lazy(lifecyclePresenterInit)

    companion object {
        val presenter: DeviceGrantPluginPresenter
            get()  {
                // This is the same key passed to the superclass constructor, so a replacement
                // registered under that key is found here.
                val interfaceEvent = ReplaceableUIManager.getInterfaceEvent("Login.OverseaNewDeviceEmailVerify")
                // If the registered event is of another type, the fallback is used, so callers
                // always get a DeviceGrantPluginPresenter.
                return if (interfaceEvent !is DeviceGrantEmailComboUIEvent) {
                    uiPluginPresenter
                } else interfaceEvent.lifecyclePresenter
            }
        // Lazy and held in the companion, so at most one fallback presenter is created and it is
        // reused by every lookup that falls back.
        private val uiPluginPresenter: DeviceGrantPluginPresenter by lazy(uiPluginPresenterInit)

        // Shared mutable state that is read only when the next button is clicked. The values
        // present at click time are used, not those present when prepareUI ran.
        var pendingBundle: Bundle? = null
        /**
         * 准备UI
         */
        fun prepareUI() {
            // Elements go to the manager of whichever event is registered under the key, even when
            // it is a replacement.
            val elementsManager = ReplaceableUIManager.getInterfaceEvent("Login.OverseaNewDeviceEmailVerify")
                .elementsManager()
            // Resolved once here and captured only by the back button callback. The next and
            // get-captcha lambdas read presenter at click time and resolve the getter again.
            val uiPluginPresenter = presenter
            // The switch button's container is enabled only when both email and mobile are
            // non-empty. TextUtils.isEmpty counts null as empty, so a null account field also
            // disables it.
            elementsManager.run {
                // 同一设备未登陆提示
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.Message",
                        function = prepareUiCallback1,
                        content = OSTools.getString("suggest_device_grant"),
                        useContainer = true,
                        hint = null,
                    )
                )

                // 邮箱
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.Email",
                        function = prepareUiCallback2,
                        content = OSTools.getString("tips_prefix_verify_email") +
                                "\n" +
                                SdkConfig.getInstance().tempAccountEntity?.email,
                        useContainer = true,
                        hint = null,
                    )
                )

                // 验证码输入
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.CaptchaInput",
                        function = prepareUiCallback3,
                        content = "",
                        hint = OSTools.getString("input_mail_capture"),
                        useContainer = true,
                    )
                )

                // 提交验证码按钮
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.NextButton",
                        function = { json, _: INormalCallback? ->
                            if (json != null) {
                                // A null pendingBundle makes all three reads null.
                                val ageGateTime = pendingBundle?.getString("age_gate_time")
                                val ageGatePayload = pendingBundle?.getString("age_gate_payload")
                                // Bundle.getBoolean gives false for a missing key, so this is null
                                // only when the bundle itself is null.
                                val isThirdPartyReg = pendingBundle?.getBoolean("age_gate_third_party_reg")
                                // The payload alone decides whether an entity exists. For example,
                                // payload "abc" with no time and no flag gives AgeEntity("",
                                // "abc", false), while an empty or null payload gives null
                                // whatever the time holds.
                                val ageEntity = if (ageGatePayload.isNullOrEmpty()) null else AgeEntity(ageGateTime ?: "", ageGatePayload, isThirdPartyReg ?: false)
                                // Runs only for non-null json, and the callback argument is
                                // ignored here. The get-captcha button, by contrast, forwards its
                                // callback to check.
                                presenter.grant(
                                    captch = json.getString("captcha"),
                                    accountEntity = SdkConfig.getInstance().tempAccountEntity,
                                    way = "Way_Email",
                                    entity = ageEntity
                                )
                            }
                        },
                        content = OSTools.getString("next"),
                        useContainer = true,
                        hint = null,
                    )
                )

                // 获取验证码
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.GetCaptchaButton",
                        function = { _, call: INormalCallback? ->
                            val account: AccountEntity = SdkConfig.getInstance().tempAccountEntity
                            presenter.check(
                                mail = account.email,
                                mobile = account.mobile,
                                way = "Way_Email",
                                call = call
                            )
                        },
                        content = OSTools.getString("input_get_code"),
                        useContainer = true,
                        hint = null,
                    )
                )

                // 提问按钮
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.QuestionButton",
                        function = prepareUiCallback6,
                        content = "",
                        useContainer = true,
                        hint = null,
                    )
                )

                // 返回按钮
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.BackButton",
                        function = prepareUiCallback7(uiPluginPresenter),
                        content = "",
                        useContainer = true,
                        hint = null,
                    )
                )

                // 切换其他验证方式，仅当邮箱和手机号都存在时可用
                registerElement(
                    ComboElementFactory.baseElement(
                        tag = "Login.OverseaNewDeviceEmailVerify.SwitchButton",
                        function = prepareUiCallback8,
                        content = OSTools.getString("other_way_verification"),
                        useContainer = !TextUtils.isEmpty(SdkConfig.getInstance().tempAccountEntity?.email) && !TextUtils.isEmpty(SdkConfig.getInstance().tempAccountEntity?.mobile),
                        hint = null,
                    )
                )
            }
        }
    }
}
