/*
 * Builds the list of login methods once, at construction, from the SDK init config, and shows each
 * one as a SocialOptionView row. A tap on a row acts on its option code. Code 2 (email/username)
 * is always first and opens the account login UI directly, 3 (guest) calls onGuestLogin, and 4, 5
 * and 6 (Google, Facebook, Twitter) pass their code to onThirdPartyLogin. Nothing modifies the
 * list after init, so later config changes are not shown.
 */
package com.dalvivex.sdk.platform.common.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.view.SocialOptionView
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.entity.SocialOptionEntity

class SocialLoginAdapter(
    val context: Context,
    val onGuestLogin: () -> Unit = {},
    val onThirdPartyLogin: (Int) -> Unit = {}
) : RecyclerView.Adapter<SocialLoginAdapter.ViewHolder>() {
    // Filled only in init; the order of insertion is the display order.
    private val socialList = mutableListOf<SocialOptionEntity>()

    init {
        socialList.add(
            SocialOptionEntity(
                2,
                Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_EMAIL),
                "Continue with Email/Username"
            )
        )
        // The guest row is added second, and only when the config enables it.
        if (SdkConfig.getInstance().initConfig.supportGuestLogin()) {
            socialList.add(
                SocialOptionEntity(
                    3,
                    Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_GUEST),
                    "Continue as Guest"
                )
            )
        }
        // Third-party rows follow in the order the config returns them. Unrecognised keys add
        // nothing, and a repeated key adds a repeated row.
        SdkConfig.getInstance().initConfig.supportOtherLogin().forEach {
            when (it) {
                "gl" -> socialList.add(
                    SocialOptionEntity(
                        4,
                        Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_GOOGLE),
                        "Continue with Google"
                    )
                )
                "fb" -> socialList.add(
                    SocialOptionEntity(
                        5,
                        Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_FACEBOOK),
                        "Continue with Facebook"
                    )
                )
                "tw" -> socialList.add(
                    SocialOptionEntity(
                        6,
                        Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_TWITTER),
                        "Continue with Twitter"
                    )
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(SocialOptionView(context))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.setContent(socialList[position].icon, socialList[position].desc, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The option code, not the position, picks the action. For example, with guest
                // disabled and a config of ["fb"], position 1 holds code 5 and calls
                // onThirdPartyLogin(5).
                when (socialList[position].option) {
                    3 -> onGuestLogin.invoke()
                    4 -> onThirdPartyLogin.invoke(4)
                    5 -> onThirdPartyLogin.invoke(5)
                    6 -> onThirdPartyLogin.invoke(6)

                    2 -> {
                        //跳转至邮箱社区登录
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                    }
                }
            }
        })
    }

    // Matches the rows built in init: at least one (email) and at most five when guest and all
    // three third-party keys are present once each.
    override fun getItemCount(): Int {
        return socialList.size
    }

    class ViewHolder(val view: SocialOptionView) : RecyclerView.ViewHolder(view)
}
