/*
 * Runs an age gate inside an SDK-hosted activity: the layout's main button passes the picked birth
 * year and month to checkAgeValidation, which requires a month in 1..12 and an age of 3 to 120. A
 * valid date opens a confirm dialog that shows the localized month and year. On confirm, the
 * presenter's ageUpdateTicket gets the ticket, the getTimestamp value as a string, the payload and
 * the third-party flag, with backToLogin as its callback. backToLogin closes this screen and
 * reopens a login flow chosen by whether accounts exist. The presenter type and the account source
 * both depend on PassportOSHelper.isOpenPassport(), and each step reports to
 * MDKOSTracker.traceAgeGate with the age ticket id.
 */
package com.dalvivex.sdk.platform.module.other

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.dialog.TwoButtonCustomDialog
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils
import com.landaren.combo.views.TwoButtonCustomDialogLayout
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.common.utils.DateUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.other.passport.PassportAgeInputPresenter
import com.dalvivex.sdk.platform.module.other.view.AgeInputLayout
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.AccountManager
import java.util.Calendar
import java.util.TimeZone

class AgeInputActivity(sdkActivity: SdkActivity, intent: Intent) :
    BaseMvpActivity<AgeInputPresenter>(sdkActivity, intent) {

    init {
        mPresenter.onCreate()
        // Missing extras fall back to an empty ticket, an empty payload and false, so validation
        // still runs when the intent lacks them.
        val ticketId = intent.getStringExtra("age_gate_ticket") ?: ""
        val payload = intent.getStringExtra("age_gate_payload") ?: ""
        val isThirdReg = intent.getBooleanExtra("age_gate_third_party_reg", false)
        val upView = AgeInputLayout(sdkActivity)

        // The year and month are read from the layout when the button is clicked, not when it is
        // built, so the current picker values are checked.
        upView.setMainStyleListener(View.OnClickListener {
            checkAgeValidation(ticketId, payload, isThirdReg, upView.birthYear, upView.birthMonth)
        })

        sdkActivity.setContentView(upView)
        val ageTicketId = LoginTrackerHelper.ageTicketId
        MDKOSTracker.traceAgeGate(2, 5, ageTicketId)
    }

    /**
     * The presenter type is chosen on each call, so it matches whichever passport mode is active.
     */
    override fun getPresenter(): AgeInputPresenter =
        if (PassportOSHelper.isOpenPassport()) {
            PassportAgeInputPresenter(this)
        } else {
            AgeInputPresenter(this)
        }

    /**
     * Returns the class name of the screen that back navigation leads to. A non-empty preset
     * backModel wins; otherwise account login opens when no accounts exist and account selection
     * opens when some do.
     */
    override fun getBackModel(): String {
        if (TextUtils.isEmpty(backModel).not()) {
            return backModel!!
        }
        return if (PassportOSHelper.isOpenPassport()) {
            val listCount = AccountManager.getAccountList()
            if (listCount.isNullOrEmpty()) {
                "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
            } else {
                "com.dalvivex.sdk.platform.module.login.SelectUiActivity"
            }
        } else {
            // Outside passport mode, accounts are counted without third-party ones, so a device
            // with only third-party accounts returns to account login.
            val listCount = PassportOSHelper.getAccountListCountExcludeThirdParty()
            if (listCount <= 0) {
                "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
            } else {
                "com.dalvivex.sdk.platform.module.login.SelectUiActivity"
            }
        }
    }

    override fun onBackPressed(clearTop: Boolean) {
        super.onBackPressed(clearTop)

        val ageTicketId = LoginTrackerHelper.ageTicketId

        MDKOSTracker.traceAgeGate(2, 7, ageTicketId)
    }

    internal fun checkAgeValidation(
        ticketId: String,
        payload: String,
        isThirdReg: Boolean,
        selectedYear: Int,
        selectedMonth: Int
    ) {
        val calendar = Calendar.getInstance()
        val curYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so May gives 4, while selectedMonth is one-based (May is
        // 5).
        val curMonth = calendar[Calendar.MONTH]
        val curDay = calendar.get(Calendar.DAY_OF_MONTH)
        val isRightMonth = selectedMonth in 1..12
        if (!isRightMonth) {
            ToastUtils.show(OSTools.getString("account_age_date_invalid"))
            return
        }
        // Months outside 1..12 have already returned, so the helpers below see only 1..12 and
        // month % 12 is 0 only for December.
        if (!ageCoerceIn(
                selectedYear, selectedMonth,
                curYear, curMonth, curDay
            )
        ) {
            ToastUtils.show(OSTools.getString("account_age_date_invalid"))
            return
        }

        showAgeInputConfirmDialog(
            getBirthdayTips(selectedMonth, selectedYear),
            onConfirmClick = {
                mPresenter.ageUpdateTicket(
                    ticketId,
                    getTimestamp(selectedYear, selectedMonth).toString(),
                    payload,
                    isThirdReg
                ) { backToLogin() }
            },
            onCancelClick = { /*不做其它事情，用户回退继续修改输入*/ }
        )
    }

    /**
     * The one-based userMonth is passed where Calendar expects a zero-based month, so the birth
     * date becomes the first day of the month after the pick; getTimestamp uses the same shift.
     * For example, March 2010 becomes 2010-04-01, and on 2024-05-10 the age is 14, which is
     * accepted because 3..120 is inclusive.
     */
    private fun ageCoerceIn(
        userYear: Int, userMonth: Int,
        currentYear: Int, currentMonth: Int, currentDayOfMonth: Int
    ): Boolean {
        val birthDate = Calendar.getInstance().apply {
            // December (12 % 12 == 0) rolls over to January 1 of the next year.
            if (userMonth % 12 != 0) {
                set(userYear, userMonth, 1, 0, 0, 0)
            } else {
                set(userYear + 1, 0, 1, 0, 0, 0)
            }
            set(Calendar.MILLISECOND, 0)
        }
        val currentDate = Calendar.getInstance().apply {
            set(currentYear, currentMonth, currentDayOfMonth, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val age = getAge(birthDate, currentDate)
        return age in 3..120
    }

    private fun getAge(birthDate: Calendar, currentDate: Calendar): Int {
        var age = currentDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR)
        // Packs month and day into one number for comparison: May 10 (month 4) gives 410 and April
        // 1 (month 3) gives 301.
        val todayMonthDay = currentDate.get(Calendar.MONTH) * 100 + currentDate.get(Calendar.DAY_OF_MONTH)
        val birthMonthDay = birthDate.get(Calendar.MONTH) * 100 + birthDate.get(Calendar.DAY_OF_MONTH)
        // The age is one less when today's month and day are still before the birth month and day.
        if (todayMonthDay < birthMonthDay) {
            age--
        }
        return age
    }

    /**返回所选月份的下一个月1号0点(UTC)的秒级时间戳*/
    internal fun getTimestamp(year: Int, month: Int): Long {
        val monthRemainder = month % 12
        val inputYear = if (monthRemainder != 0) {//非12月取所选年
            year
        } else {//12月则进到下一年
            year + 1
        }
        val inputMonth = if (monthRemainder != 0) {//非12月取下一个月
            month + 1
        } else {//12月则取1月
            1
        }
        return DateUtils.safeParse("MM/yyyy", "${inputMonth}/${inputYear}", TimeZone.getTimeZone("UTC")) / 1000
    }

    fun showAgeInputConfirmDialog(
        dateOfBirth: String,
        onConfirmClick: () -> Unit,
        onCancelClick: () -> Unit
    ) {
        val title = OSTools.getString("account_age_date_confirm_title")
        val displayMsg = StringUtils.safeFormat(
            OSTools.getString("account_age_date_confirm_subtitle"),
            dateOfBirth
        )
        val confirmTxt = OSTools.getString("tips_confirm")
        // The confirm callback runs before the trace. The trailing Unit makes the lambda's type ()
        // -> Unit whatever traceAgeGate returns.
        val onConfirm = {
            onConfirmClick()
            val ageTicketId = LoginTrackerHelper.ageTicketId
            MDKOSTracker.traceAgeGate(2, 9, ageTicketId)
            Unit
        }
        val cancelTxt = OSTools.getString("cancel")
        showDialog(title, displayMsg, confirmTxt, onConfirm, cancelTxt) {//取消按钮
            onCancelClick()
            val ageTicketId = LoginTrackerHelper.ageTicketId
            MDKOSTracker.traceAgeGate(2, 10, ageTicketId)
        }

        // This trace fires as soon as showDialog returns. Because showDialog only posts to the
        // main looper, the dialog may not be on screen yet.
        val ageTicketId = LoginTrackerHelper.ageTicketId
        MDKOSTracker.traceAgeGate(2, 8, ageTicketId)
    }

    private fun getBirthdayTips(month: Int, year: Int): String {
        // Only December gives 0 here. The else branch repeats December for any other remainder,
        // such as a negative month.
        val monthTips = when (month % 12) {
            0 -> OSTools.getString("december")
            1 -> OSTools.getString("january")
            2 -> OSTools.getString("february")
            3 -> OSTools.getString("march")
            4 -> OSTools.getString("april")
            5 -> OSTools.getString("may")
            6 -> OSTools.getString("june")
            7 -> OSTools.getString("july")
            8 -> OSTools.getString("august")
            9 -> OSTools.getString("september")
            10 -> OSTools.getString("october")
            11 -> OSTools.getString("november")
            else -> OSTools.getString("december")
        }
        // The result is the localized month name, a space and the year, for example "March 2010".
        return StringUtils.safeFormat("%s %s", monthTips, year)
    }

    internal fun backToLogin() {
        // The host activity is finished before the next login UI is picked and shown.
        mSdkActivity.finish()
        val finalAction = if (PassportOSHelper.isOpenPassport()) {
            if (AccountManager.getAccountList().isNullOrEmpty()) {
                FLOW_LOGIN_OVERSEA_ACCOUNT
            } else {
                FLOW_LOGIN_OVERSEA_ACCOUNT_LIST
            }
        } else {
            // The arguments 2 and 3 are passed to countByTypes as they stand. This count is a
            // different source from the one getBackModel uses.
            val localDBAccountListCount = AccountEntityDaoImpl().countByTypes(2, 3)
            if (localDBAccountListCount <= 0) {
                FLOW_LOGIN_OVERSEA_ACCOUNT
            } else {
                FLOW_LOGIN_OVERSEA_ACCOUNT_LIST
            }
        }
        // Both login flows are closed before login status is cleared and the flow is registered
        // again, so only the chosen flow is visible afterwards.
        ReplaceableUIManager.getInterfaceEvent(FLOW_LOGIN_OVERSEA_ACCOUNT).closeUI()
        ReplaceableUIManager.getInterfaceEvent(FLOW_LOGIN_OVERSEA_ACCOUNT_LIST).closeUI()
        PassportOSHelper.clearLoginStatus()
        UIEventCoordinator.getInstance().registerLoginUIFlow()
        ReplaceableUIManager.getInterfaceEvent(finalAction).showUI()
    }

    private fun showDialog(
        title: String,
        displayMsg: String,
        confirmMsg: String,
        onConfirmClick: () -> Unit,
        cancelMsg: String,
        onCancelClick: () -> Unit
    ) {
        // Building and showing the dialog is posted to the main looper, which makes
        // checkAgeValidation's callers safe to run from any thread. The dialog is attached to
        // ComboApplication.getCurrentActivity().
        Handler(
            Looper.getMainLooper()
        )
            .post {
                // The click listener must exist before the dialog is built, so it reaches the
                // dialog through this reference. The reference is set at the end of the posted
                // block, which finishes before any click can be delivered on the main thread.
                var dialogRef: Dialog? = null
                val dialog: Dialog = TwoButtonCustomDialog(
                    ComboApplication.getCurrentActivity(),
                    object : TwoButtonCustomDialogLayout.OnClickListener {
                        // The left button is cancel and the right button is confirm, which matches
                        // the order cancelMsg and confirmMsg are passed to the constructor.
                        override fun onLeftButtonClick() {
                            dialogRef?.dismiss()
                            onCancelClick()
                        }

                        override fun onRightButtonClick() {
                            dialogRef?.dismiss()
                            onConfirmClick()
                        }
                    },
                    title,
                    displayMsg,
                    cancelMsg,
                    confirmMsg
                )
                dialog.show()
                // Outside touches and the back key cannot close the dialog, so it ends only
                // through one of its two buttons.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                dialogRef = dialog
            }
    }


    companion object {
        /**
         * These are flow ids used as keys for ReplaceableUIManager.getInterfaceEvent in
         * backToLogin.
         */
        private const val FLOW_LOGIN_OVERSEA_ACCOUNT = "Login.OverseaAccountLogin"
        private const val FLOW_LOGIN_OVERSEA_ACCOUNT_LIST = "Login.OverseaAccountListLogin"
    }
}
