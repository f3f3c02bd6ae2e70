/*
 * Lists saved accounts to choose from, followed by one footer row that opens the account login
 * screen. Positions below the list size use SelectView and report a tap or a delete tap through
 * the constructor callbacks. The last position is a text button built in code. The item count is
 * the list size plus one, so a null or empty list still shows the footer.
 */
package com.dalvivex.sdk.platform.common.adapter

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.ScreenUtils
import com.landaren.combo.font.ComboFontManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.SelectView
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity

class SelectAdapter(val context: Context, val data: List<AccountEntity>?, val listener: (AccountEntity) -> Unit, val deleteListener: (Int, AccountEntity) -> Unit, val otherAccountListener: () -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View types returned by getItemViewType: NORMAL for an account row and FOOT for the
         * trailing button.
         */
        const val NORMAL = 0x1
        const val FOOT = 0x2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == NORMAL) {
            return SelectViewHolder(SelectView(context))
        }
        return OtherSelectViewHolder(createOtherLogin())
    }

    override fun getItemViewType(position: Int): Int {
        data?.let {
            // The footer sits at index data.size, one past the last account. With a null list
            // every position is a footer, and getItemCount then returns 1.
            return if (position == it.size) FOOT else NORMAL
        }
        return FOOT
    }

    override fun getItemCount(): Int {
        // The extra one is the footer row.
        return (data?.size ?: 0) + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SelectViewHolder) {
            // Only account rows reach this branch, and their positions are below data.size, so the
            // index is within the list.
            val item = data!![position]
            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Uses the position captured when this row was bound, not a lookup made at
                    // click time.
                    listener.invoke(data!![position])
                }

            })
            // The delete callback receives both the bound position and the account entity.
            holder.view.setRightClickListener {
                deleteListener.invoke(position, item)
            }
            holder.view.setContent(
                item.getTipsAccount(true),
                item.loginNotice,
                item.icon
            )
        } else if (holder is OtherSelectViewHolder) {
            holder.view.text = OSTools.getString("another_account")
            // The footer first notifies the caller and then opens the account login UI through its
            // event name.
            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    otherAccountListener.invoke()
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
            })
        }

    }

    class SelectViewHolder(val view: SelectView) : RecyclerView.ViewHolder(view)

    class OtherSelectViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * Builds the footer button: full width, a design-scaled height of 82, centered text in the
     * interactive press color. If the font fails to load, the failure is logged at debug level and
     * the view keeps its default typeface.
     */
    private fun createOtherLogin(): TextView {
        return WordWrapTextView(context).apply {
            id = R.id.bottom_button_oversea_other_login
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.getDesignPx(context, 82f)
            )
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.getDesignPx(context, Text.SIZE_24))
            setTextColor(UIConfigCenter.Colors.TEXT_INTERACT_PRESS)
            try {
                val typeface = ComboFontManager.createTypeface(context)
                ComboFontManager.applyFont(this, SdkConfig.getInstance().fontsPath, typeface)
            } catch (e: Exception) {
                LogUtils.d(e.message)
            }
        }
    }
}
