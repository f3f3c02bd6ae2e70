/*
 * Keeps a guest login in an in-memory GuestAccountEntity and in two passport_os_sp preference
 * entries: the login_status flag and the guest_account JSON record. updateGuestAccountLoginStatus
 * sets the flag to true and fills the memory field, and updateGuestAccountHistory writes the JSON
 * with the shared gson; the public save and migrate methods call one or both. Both the memory
 * field and the stored record are handed out as AccountEntity via toAccountEntity. Every method
 * first checks m__m with its own index from 0 to 11 and, when isRedirect is true, returns
 * invocationDispatch's result instead.
 */
package com.torvovex.guest

import android.content.Context
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.google.gson.Gson
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.PreferenceUtils
import com.dalvivex.sdk.platform.entity.AccountEntity

/**
 * 游客账号管理
 */
object GuestAccountManager {

    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Within this object it is used only for writing; getGuestAccountHistory parses with a Gson of
     * its own.
     */
    @JvmField
    val gson = Gson()

    /**
     * 游客账号实体，用于内存缓存，流程结束后清除
     */
    @JvmField
    var guestAccountEntity: GuestAccountEntity? = null

    /**
     * 用于登录流程中游客账号，不允许为空
     */
    fun saveGuestAccount(
        guestAccountEntity: GuestAccountEntity,
    ): Boolean {
        // The && short-circuits, so a false from the flag write skips the history write and
        // returns false; true means both writes reported success. The memory field is still set
        // even when the flag write returns false.
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, guestAccountEntity) as Boolean
        } else {
            // 更新登录状态和游客账户
            val loginResult = updateGuestAccountLoginStatus(guestAccountEntity)
            // 登录状态更新成功后再更新游客账号的登录历史记录
            loginResult && updateGuestAccountHistory(guestAccountEntity)
        }
    }

    /**
     * Reads only the memory field, which this object sets in updateGuestAccountLoginStatus and
     * clears in clearGuestAccountInMemory, so after migrateGuestAccountToCurrentAccount it is null
     * again.
     */
    fun getGuestAccountEntityInMemory(): AccountEntity? {
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY) as AccountEntity?
        } else {
            guestAccountEntity?.toAccountEntity()
        }
    }

    // 游客处于登录状态时获取缓存中的游客账号
    fun getGuestAccountEntity(): AccountEntity? {
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY) as AccountEntity?
        } else {
            val loginStatus = getGuestAccountLoginStatus()
            // Only an explicit true passes; false, or null when the read threw, yields null
            // without the stored record being read.
            if (loginStatus == true) {
                getGuestAccountHistory()
            } else null
        }
    }

    fun clearGuestAccountInMemory() {
        val runtimeDirector = GuestAccountManager.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, *ArrayHelper.EMPTY)
        } else {
            guestAccountEntity = null
        }
    }

    /**
     * 游客登录登出
     *
     * @return true表示清除游客登录状态成功；无论结果如何，内存中的 guestAccountEntity 都会被清除
     */
    fun clearGuestAccount(): Boolean {
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, *ArrayHelper.EMPTY) as Boolean
        } else {
            // The flag is overwritten with false and guest_account stays in place, so afterwards
            // getGuestAccountHistory still returns the record while getGuestAccountEntity returns
            // null.
            val context: Context = ComboApplication.getContext()
            // 游客登录状态为false
            val result = PreferenceUtils.saveBoolean(context, "passport_os_sp", "login_status", false)
            // 流程结束后清除内存中保存的游客账号
            clearGuestAccountInMemory()
            return result
        }
    }

    /**
     * 删除游客登录缓存
     *
     */
    fun deleteGuestAccount() {
        val runtimeDirector = GuestAccountManager.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, *ArrayHelper.EMPTY)
        } else {
            // Only the guest_account record is removed; login_status keeps its value and the
            // memory field is untouched.
            val context: Context = ComboApplication.getContext()
            PreferenceUtils.remove(context, "passport_os_sp", "guest_account")
        }
    }

    // 获取缓存中的游客账号登录信息
    fun getGuestAccountHistory(): AccountEntity? {
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, *ArrayHelper.EMPTY) as AccountEntity?
        } else {
            // A missing record gives null, and any exception from the context lookup or from Gson
            // parsing is logged and also gives null, so callers cannot tell the two apart.
            try {
                val context: Context = ComboApplication.getContext()
                val jsonStr = PreferenceUtils.getString(context, "passport_os_sp", "guest_account")
                if (jsonStr != null) {
                    Gson().fromJson(jsonStr, GuestAccountEntity::class.java)?.toAccountEntity()
                } else null
            } catch (e: Exception) {
                PassportLogUtil.e(
                    "GuestAccountManager, getGuestAccountEntity error: ${e.message}",
                    tag = "GuestAccountManager/getGuestAccountHistory"
                )
                null
            }
        }
    }

    // 使游客账号和当前账号同步
    fun migrateGuestAccountToCurrentAccount(
        guestAccountEntity: GuestAccountEntity,
    ) {
        // Unlike saveGuestAccount, both writes run whatever the other returns and their results
        // are discarded; the memory field filled by the first step is cleared at the end, so only
        // the preferences keep the guest.
        val runtimeDirector = GuestAccountManager.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(7, this, guestAccountEntity)
        } else {
            // 更新登录状态和游客账户
            updateGuestAccountLoginStatus(guestAccountEntity)
            // 更新游客账号的登录历史记录
            updateGuestAccountHistory(guestAccountEntity)
            // 流程结束后清除内存中保存的游客账号
            clearGuestAccountInMemory()
        }
    }

    // 只把游客账号写入登录历史记录
    fun migrateGuestAccountToSignInHistory(
        guestAccountEntity: GuestAccountEntity,
    ) {
        // Leaves login_status and the memory field as they are, so getGuestAccountEntity shows the
        // new record only if the flag was already true.
        val runtimeDirector = GuestAccountManager.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, guestAccountEntity)
        } else {
            // 只更新游客账户
            updateGuestAccountHistory(guestAccountEntity)
        }
    }

    // 获取游客登录状态
    private fun getGuestAccountLoginStatus(): Boolean? {
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            runtimeDirector.invocationDispatch(9, this, *ArrayHelper.EMPTY) as Boolean?
        } else {
            // Any exception, including one from getContext, is logged and becomes null, which
            // getGuestAccountEntity treats the same as false.
            try {
                val context: Context = ComboApplication.getContext()
                // 读取游客登录状态
                PreferenceUtils.getBoolean(context, "passport_os_sp", "login_status")
            } catch (e: Exception) {
                PassportLogUtil.e(
                    "GuestAccountHandler, getGuestAccountLoginStatus error: ${e.message}",
                    tag = "GuestAccountManager/getGuestAccountLoginStatus"
                )
                null
            }
        }
    }

    // 修改游客登录状态和游客账号
    private fun updateGuestAccountLoginStatus(
        guestAccountEntity: GuestAccountEntity,
    ): Boolean {
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            runtimeDirector.invocationDispatch(10, this, guestAccountEntity) as Boolean
        } else {
            // A null context returns false with neither the flag nor the memory field written.
            val context: Context? = ComboApplication.getContext()
            context?.run {
                // 存储游客登录状态
                val statusResult =
                    PreferenceUtils.saveBoolean(this, "passport_os_sp", "login_status", true)
                // The memory field is assigned whatever the flag write returned, and this return
                // leaves the whole method from inside run, so the ?: false applies only to a null
                // context.
                this@GuestAccountManager.guestAccountEntity = guestAccountEntity
                return statusResult
            } ?: false
        }
    }

    // 更新游客账号的登录历史记录
    private fun updateGuestAccountHistory(guestAccountEntity: GuestAccountEntity): Boolean {
        val runtimeDirector = GuestAccountManager.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(11)) {
            runtimeDirector.invocationDispatch(11, this, guestAccountEntity) as Boolean
        } else {
            val gson = gson
            // A serialization failure is logged and ends as false before any preference is
            // touched.
            val jsonStr = try {
                gson.toJson(guestAccountEntity)
            } catch (e: Exception) {
                PassportLogUtil.e(
                    "GuestAccountHandler, saveGuestAccount error: ${e.message}",
                    tag = "GuestAccountManager/updateGuestAccountHistory"
                )
                null
            }
            if (jsonStr != null) {
                val context: Context? = ComboApplication.getContext()
                // Returns saveString's result, or false when the context is null.
                context?.run {
                    PreferenceUtils.saveString(this, "passport_os_sp", "guest_account", jsonStr)
                } ?: false
            } else false
        }
    }
}
