/*
 * Builds the agreement page as a view tree in code and ties it to the presenter of the page's
 * interface event. The init block either finishes the activity or adds a centred card, whose
 * buttons pass the marketing box state to the presenter's accept or refuse handler. Link texts are
 * formatted strings with clickable spans over each label. While the view is attached, a receiver
 * on the application context listens for ACTION_FINISH and closes the activity; it is registered
 * on attach and unregistered on detach.
 */
package com.torvinor.module.ua.view

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.torvinor.module.ua.ProtocolManager
import com.torvinor.module.ua.ProtocolPresenter
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * The agreement page drawn in code: a title, the text with links to the user agreement and the
 * privacy policy, the marketing consent box when one is offered, and refuse / accept buttons, all
 * handed to the [ProtocolPresenter] of the page's interface event. Without such a presenter the
 * page closes.
 */
class ProtocolLayout(private val activity: Activity) : FrameLayout(activity) {

    /**
     * The cast gives null when the interface event's presenter is not a ProtocolPresenter, and
     * init then finishes the activity.
     */
    private val presenter = ReplaceableUIManager.getInterfaceEvent(ProtocolManager.INTERFACE_ID)
        .lifecyclePresenter as? ProtocolPresenter

    /** The marketing consent box; null when no marketing agreement is offered. */
    var marketingBox: CheckBox? = null
        private set

    init {
        // ARGB with alpha 0x99 (153 of 255, about 60%) dims what lies behind the card; toInt is
        // needed because the literal exceeds Int's range.
        setBackgroundColor(0x99000000.toInt())
        val p = presenter
        if (p == null) {
            activity.finish()
        } else {
            // A fixed width in dp, e.g. 420 at density 2.0 gives 840 px.
            addView(card(p), LayoutParams(dp(420), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    private fun card(p: ProtocolPresenter): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(dp(24), dp(24), dp(24), dp(16))

        addView(TextView(context).apply {
            text = text(if (p.isUpdate) "ua_title_update" else "ua_title",
                if (p.isUpdate) "User Agreement Updated" else "User Agreement")
            textSize = 18f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
        })
        // With this false the card keeps only the title, the marketing part and the buttons.
        if (p.showUserAgreement) {
            addView(linkText(
                text("ua_content", "Please read and accept the %1\$s and the %2\$s before you continue."),
                text("ua_user_agreement", "User Agreement") to { p.showUserAgreement() },
                text("ua_privacy_policy", "Privacy Policy") to { p.showUserPrivacy() },
            ))
        }
        // marketingBox is set only here, so without an offer both buttons pass false.
        p.marketingAgreement?.let { marketing ->
            val box = CheckBox(context).apply {
                text = marketing.title ?: text("ua_marketing_consent", "I agree to receive news and offers.")
                setTextColor(Color.DKGRAY)
            }
            marketingBox = box
            addView(box)
            // Without a URL no details link is drawn, since showMarketingAgreement would only log
            // an error.
            if (!marketing.url.isNullOrEmpty()) {
                addView(linkText("%1\$s", text("ua_marketing_details", "Details") to { p.showMarketingAgreement() }))
            }
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(context).apply {
                text = text("ua_refuse", "Refuse")
                setOnClickListener { p.onRefuseClicked(marketingBox?.isChecked ?: false) }
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply {
                text = text("ua_accept", "Accept")
                setOnClickListener { p.onAcceptClicked(marketingBox?.isChecked ?: false) }
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
    }

    /** [format] with each link's text put in its place (%1$s, %2$s, ...), each made clickable. */
    private fun linkText(format: String, vararg links: Pair<String, () -> Unit>): TextView {
        // For example "Read the %1$s and the %2$s" with "User Agreement" and "Privacy Policy"
        // fills in both labels before the spans are placed.
        val full = String.format(format, *links.map { it.first }.toTypedArray())
        val spans = SpannableStringBuilder(full)
        links.forEach { (label, action) ->
            val start = full.indexOf(label)
            // A translated format that leaves out a placeholder also leaves that label without a
            // link, rather than failing.
            if (start >= 0) {
                spans.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = action()
                }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return TextView(context).apply {
            text = spans
            setTextColor(Color.DKGRAY)
            // ClickableSpan clicks only reach onClick when the TextView has this movement method.
            movementMethod = LinkMovementMethod.getInstance()
            setPadding(0, dp(12), 0, 0)
        }
    }

    /** Closes the page when the game hides the agreement (UserAgreementHandler.hide). */
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = activity.finish()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter(ACTION_FINISH)
        // From Android 13 the export flag can be given; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(finishReceiver, filter)
        }
    }

    /**
     * The application context keeps the receiver, which holds the activity, registered until this
     * call, so the call must pair with every attach.
     */
    override fun onDetachedFromWindow() {
        context.applicationContext.unregisterReceiver(finishReceiver)
        super.onDetachedFromWindow()
    }

    companion object {
        const val ACTION_FINISH = "user_agreement_finish"
    }

    /**
     * The default covers both a missing key and a null from the language table.
     */
    private fun text(key: String, default: String): String = MultiLangManager.getStringOrDefault(key, default) ?: default

    /**
     * toInt truncates: 24 dp at density 2.75 is 66.0, giving 66 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
