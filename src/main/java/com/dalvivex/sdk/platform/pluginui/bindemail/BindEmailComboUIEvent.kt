/*
 * Registers the elements of the replaceable "Login.OverseaBindEmail" screen and sends their clicks
 * to a BindEmailPluginPresenter. The companion holds pendingBundle and ticket as shared state,
 * which the button callbacks read when clicked rather than at registration. The presenter getter
 * prefers the lifecycle presenter of the currently registered event and otherwise falls back to a
 * lazily created shared one. Each presenter call gets the bind_email_source int from
 * pendingBundle, or 2 when there is no bundle or no key.
 */
package com.dalvivex.sdk.platform.pluginui.bindemail

import android.os.Bundle
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools

/**
 * Each subclass instance owns its own presenter through lifecyclePresenter, and the companion's
 * presenter getter uses that presenter when this event is the one registered.
 */
abstract class BindEmailComboUIEvent :
    AbstractComboUIEvent<BindEmailPluginPresenter>("Login.OverseaBindEmail") {
    companion object {
        /**
         * Read again on each click, so a bundle set after prepareUI still changes the source
         * passed to the presenter.
         */
        var pendingBundle: Bundle? = null
        /**
         * Passed as-is to pluginBindEmail when the bind button is clicked; it may still be null at
         * that point.
         */
        var ticket: String? = null

        /**
         * Evaluated on every access, so the result follows whichever event ReplaceableUIManager
         * holds for this id at that moment.
         */
        val presenter: BindEmailPluginPresenter
            get() {
                val ev = ReplaceableUIManager.getInterfaceEvent("Login.OverseaBindEmail")
                return if (ev is BindEmailComboUIEvent) ev.lifecyclePresenter else uiPluginPresenter
            }
        /**
         * Built on first use and shared by every caller that finds no BindEmailComboUIEvent
         * registered; setView(null) leaves it with no view attached.
         */
        private val uiPluginPresenter by lazy {
            BindEmailPluginPresenter().apply {
                setView(null)
            }
        }

        /**
         * 注册插件UI。
         * 请在适当的地方调用此方法，否则无法生效。
         */
        fun prepareUI() {
                val em = ReplaceableUIManager.getInterfaceEvent("Login.OverseaBindEmail")
                    .elementsManager()
                // Captured once here, so every callback registered below keeps this presenter even
                // if the registered event changes later.
                val presenter = this.presenter
                // True only when the product config has the key and its value is a Boolean, e.g. a
                // string "true" gives false; the result is inverted and passed in the close
                // button's fifth slot.
                val disableSkip =
                    if (ConfigCenter.prodConfig().config.containsKey("disable_email_bind_skip") &&
                        (ConfigCenter.prodConfig().config["disable_email_bind_skip"] is Boolean)
                    )
                        ConfigCenter.prodConfig().config["disable_email_bind_skip"] as Boolean
                    else false

                with(em) {
                    // The message and input elements have no-op callbacks, and the buttons read
                    // the typed values from the "email" and "captcha" keys of the JSON they
                    // receive.
                    registerElement(
                        ComboElementFactory.baseElement(
                            "Login.OverseaBindEmail.Message",
                            { _, _ -> },
                            OSTools.getString("suggest_bind_email"),
                            true,
                            null
                        )
                    )
                    registerElement(
                        ComboElementFactory.baseElement(
                            "Login.OverseaBindEmail.EmailInput",
                            { _, _ -> },
                            "",
                            true,
                            OSTools.getString("input_email")
                        )
                    )
                    registerElement(
                        ComboElementFactory.baseElement(
                            "Login.OverseaBindEmail.CaptchaInput",
                            { _, _ -> },
                            "",
                            true,
                            OSTools.getString("input_mail_capture")
                        )
                    )
                    registerElement(ComboElementFactory.baseElement(
                        "Login.OverseaBindEmail.GetCaptchaButton",
                        { jsonObject, normalCallback ->
                            val email = jsonObject?.optString("email")
                            // optString returns an empty string for a missing key, so a missing
                            // email and a null jsonObject both show the toast and send no request.
                            if (email.isNullOrEmpty()) {
                                ReplaceableUIManager.showToast(OSTools.getString("email_empty"))
                            } else {
                                // source of the captcha request, 2 when no bundle is pending
                                presenter.check(
                                    (pendingBundle?.getInt("bind_email_source", 2) ?: 2),
                                    email, normalCallback)
                            }
                        },
                        OSTools.getString("input_get_code"),
                        true,
                        null
                    ))
                    // Unlike the captcha button, this one does no empty check, so null or empty
                    // email and captcha values go straight to the presenter.
                    registerElement(
                        ComboElementFactory.baseElement(
                            "Login.OverseaBindEmail.BindEmailButton",
                            { jsonObject, normalCallback ->
                                presenter.pluginBindEmail((pendingBundle?.getInt("bind_email_source", 2) ?: 2),
                                    jsonObject?.optString("email"),
                                    jsonObject?.optString("captcha"),
                                    ticket
                                )
                            },
                            OSTools.getString("bind_email_oversea"),
                            true,
                            null
                        )
                    )
                    // Passes the same source as the other buttons, defaulting to 2.
                    registerElement(
                        ComboElementFactory.baseElement(
                            "Login.OverseaBindEmail.CloseButton",
                            { _, _ -> presenter.pluginOnClose(pendingBundle?.getInt("bind_email_source", 2) ?: 2) },
                            "",
                            !disableSkip,
                            null
                        )
                    )
                    registerElement(
                        ComboElementFactory.baseElement(
                            "Login.OverseaBindEmail.BackButton",
                            { _, _ -> presenter.pluginOnBack() },
                            "",
                            true,
                            null
                        )
                    )
                }
            }

    }

    /**
     * Created once per instance on first access and kept separate from the companion's fallback
     * presenter.
     */
    override val lifecyclePresenter: BindEmailPluginPresenter by lazy {
        BindEmailPluginPresenter()
    }
}
