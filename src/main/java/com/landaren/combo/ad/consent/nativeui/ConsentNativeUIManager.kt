/*
 * Registers the default native screens for two consent steps, privacy and manage preferences, with
 * ReplaceableUIManager under the keys "ConsentBanner.Privacy" and
 * "ConsentBanner.ManagePreferences". Each registration builds an anonymous
 * BaseActivityComboUIEvent that holds the given presenter as its lifecycle presenter and adds a
 * matching activity-like listener when it is constructed. Its show launches that screen's activity
 * from the current activity. Its closeActivity finishes an activity only if it is that screen's
 * type.
 */
package com.landaren.combo.ad.consent.nativeui

import android.app.Activity
import android.content.Intent
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.ad.consent.manage.ConsentManagePreferencesActivity
import com.landaren.combo.ad.consent.manage.ConsentManagePreferencesPresenter
import com.landaren.combo.ad.consent.privacy.ConsentPrivacyActivity
import com.landaren.combo.ad.consent.privacy.ConsentPrivacyPresenter
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager

object ConsentNativeUIManager {
    /**
     * The presenter given here is captured by the event, and lifecyclePresenter returns this same
     * instance for as long as the registered event lives.
     */
    fun registerDefaultConsentPrivacyUI(
        presenter: ConsentPrivacyPresenter
    ) {
        ReplaceableUIManager.registerDefaultInterfaceImpl(
            object : BaseActivityComboUIEvent<IUILifecycle>(
                "ConsentBanner.Privacy"
            ) {
                init {
                    registerDefaultUILifecycle(presenter)
                    registerActivityLikeListener(ConsentPrivacyActivityLikeListener())
                }

                override fun show() {
                    val context = ComboApplication.getCurrentActivity()
                    val intent = Intent(context, ConsentPrivacyActivity::class.java)
                    // NEW_TASK lets the start succeed even when the context is not an activity.
                    // CLEAR_TOP brings an existing instance of the screen forward and clears the
                    // activities above it, instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(context, intent)
                }

                override val lifecyclePresenter: IUILifecycle get() {
                    return presenter
                }

                override fun closeActivity(activity: Activity) {
                    // Any other activity passed in is left open, so this event finishes only its
                    // own screen.
                    if (activity is ConsentPrivacyActivity) {
                        activity.finish()
                    }
                }
            }
        )
    }

    fun registerDefaultConsentManagePreferencesUI(
        presenter: ConsentManagePreferencesPresenter
    ) {
        ReplaceableUIManager.registerDefaultInterfaceImpl(
            object : BaseActivityComboUIEvent<IUILifecycle>(
                "ConsentBanner.ManagePreferences"
            ) {
                init {
                    registerDefaultUILifecycle(presenter)
                    registerActivityLikeListener(ConsentManagePreferencesActivityLikeListener())
                }

                // This follows the same launch path as the privacy screen, with the manage
                // preferences activity as the target.
                override fun show() {
                    val context = ComboApplication.getCurrentActivity()
                    val intent = Intent(context, ConsentManagePreferencesActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(context, intent)
                }

                override val lifecyclePresenter: IUILifecycle get() {
                    return presenter
                }

                override fun closeActivity(activity: Activity) {
                    if (activity is ConsentManagePreferencesActivity) {
                        activity.finish()
                    }
                }
            }
        )
    }
}
