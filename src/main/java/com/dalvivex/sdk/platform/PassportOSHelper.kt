/*
 * Routes account and login operations either to an external passport module or to a local account
 * table, and re-checks which one to use on every call. isOpenPassport asks the module loaded by
 * passportPlatform whether it is enabled. When it is, account queries, deletion, token updates and
 * logout go to AccountManager or the module. Otherwise they go to AccountEntityDaoImpl, SdkConfig
 * and preferences. Every entry first tests m__m with its own fixed index and, when isRedirect is
 * true, returns what invocationDispatch yields instead of running the body. reactivateInfo is the
 * only state held here, and the shown code only clears it, in getReactivateUserName.
 */
package com.dalvivex.sdk.platform

import com.torvinor.module.passport.platform.os.IPassportOSWebHelper
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.framework.ModulesManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.torvovex.AccountManager

object PassportOSHelper {

    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * 模块加载失败时返回null
     */
    @JvmStatic
    fun passportPlatform(): IPassportPlatformOSModuleInternal? {
        // The field is copied into a local before testing, so the null check and the dispatch use
        // the same reference; index 2 belongs to this method.
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(2)) {
            return m__m.invocationDispatch(2, null, *ArrayHelper.EMPTY) as IPassportPlatformOSModuleInternal?
        }
        // An exception while loading "passport-os" becomes null, and so does a loaded module of
        // another type, so this path yields the interface or null.
        return runCatching {
            ModulesManager.loadModule("passport-os") as? IPassportPlatformOSModuleInternal
        }.getOrNull()
    }

    /**
     * @return passport开关 统一调用此处
     */
    @JvmStatic
    fun isOpenPassport(): Boolean {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(3)) {
            return m__m.invocationDispatch(3, null, *ArrayHelper.EMPTY) as Boolean
        }
        // A module that cannot be loaded counts as disabled, so the account helpers below fall
        // back to the local table.
        return passportPlatform()?.isEnabled ?: false
    }

    @JvmStatic
    fun getPassportWebHelper(): IPassportOSWebHelper? {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(4)) {
            return m__m.invocationDispatch(4, null, *ArrayHelper.EMPTY) as IPassportOSWebHelper?
        }
        // Null when the module cannot be loaded.
        return passportPlatform()?.webHelper
    }

    /**
     * 获取账号数量，不包含第三方登录方式
     */
    @JvmStatic
    fun getAccountListCountExcludeThirdParty(): Long {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(5)) {
            return m__m.invocationDispatch(5, null, *ArrayHelper.EMPTY) as Long
        }
        // The module path treats a null list as 0; the local path counts rows whose type is 2 or
        // 3.
        return if (isOpenPassport()) {
            AccountManager.getAccountList(true)?.size?.toLong() ?: 0L
        } else {
            AccountEntityDaoImpl().countByTypes(
                2,
                3
            )
        }
    }

    /**
     * 获取账号列表，不包含第三方登录方式
     */
    @JvmStatic
    fun getAccountListExcludeThirdParty(): List<AccountEntity>? {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(6)) {
            @Suppress("UNCHECKED_CAST")
            return m__m.invocationDispatch(6, null, *ArrayHelper.EMPTY) as List<AccountEntity>?
        }
        return if (isOpenPassport()) {
            AccountManager.getAccountList(true)
        } else {
            AccountEntityDaoImpl().getAllByTypesOrderByLoginTime(
                2,
                3
            )
        }
    }

    /**
     * 获取第一个账号，不包含第三方登录方式
     */
    @JvmStatic
    fun getFirstAccountExcludeThirdParty(): AccountEntity? {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(7)) {
            return m__m.invocationDispatch(7, null, *ArrayHelper.EMPTY) as AccountEntity?
        }
        return if (isOpenPassport()) {
            AccountManager.getFirstAccountEntity(true)
        } else {
            AccountEntityDaoImpl().getFirstAccountEntityByTypes(
                2,
                3
            )
        }
    }

    /**
     * 获取第一个账号，含第三方登录方式
     */
    @JvmStatic
    fun getFirstAccount(): AccountEntity? {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(8)) {
            return m__m.invocationDispatch(8, null, *ArrayHelper.EMPTY) as AccountEntity?
        }
        // Unlike the three methods above, this passes false to AccountManager and applies no type
        // filter locally.
        return if (isOpenPassport()) {
            AccountManager.getFirstAccountEntity(false)
        } else {
            AccountEntityDaoImpl().firstAccountEntity
        }
    }

    /**
     * 获取第一个米哈游账号
     */
    @JvmStatic
    fun getFirstAccountByAid(aid: String): AccountEntity? {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(9)) {
            return m__m.invocationDispatch(9, null, aid) as AccountEntity?
        }
        // With the module enabled this returns null without reading aid.
        return if (isOpenPassport()) {
            null
        } else {
            AccountEntityDaoImpl().getFirstAccountEntityByUid(aid)
        }
    }

    /**
     * 删除账号，不内敛任何操作，调用方法前需判断当前账号信息
     */
    @JvmStatic
    fun deleteAccount(accountEntity: AccountEntity?) {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(10)) {
            m__m.invocationDispatch(10, null, accountEntity)
            return
        }
        // A null entity is ignored; otherwise exactly one store is touched, chosen by the switch
        // at call time.
        accountEntity?.let {
            if (isOpenPassport()) {
                AccountManager.deleteAccount(it)
            } else {
                AccountEntityDaoImpl().deleteById(it.id)
            }
        }
    }

    /**
     * Only loginType and the action string are required; the name and third-party fields default
     * to null.
     */
    data class ReactivateInfo(
        val loginType: LoginType,
        val reactivateActionTicket: String,
        val reactivateAccountName: String? = null,
        val thirdPartyToken: String? = null,
        val thirdPartySignInTime: Long? = null
    )

    /**
     * Both accessors go through the dispatch check, indices 0 and 1, before touching the backing
     * field held by the object.
     */
    var reactivateInfo: PassportOSHelper.ReactivateInfo? = null
        get() {
            val m__m = PassportOSHelper.m__m
            if (m__m != null && m__m.isRedirect(0)) {
                return m__m.invocationDispatch(0, this, *ArrayHelper.EMPTY) as PassportOSHelper.ReactivateInfo?
            }
            return field
        }
        set(value) {
            val m__m = PassportOSHelper.m__m
            if (m__m != null && m__m.isRedirect(1)) {
                m__m.invocationDispatch(1, this, value)
                return
            }
            field = value
        }

    @JvmStatic
    fun getReactivateUserName(): String? {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(11)) {
            return m__m.invocationDispatch(11, null, *ArrayHelper.EMPTY) as String?
        }
        return if (isOpenPassport()) {
            // The name is read first and then reactivateInfo is cleared through its setter, so a
            // second call returns null until the value is set again; the local path clears
            // nothing.
            reactivateInfo?.reactivateAccountName.also {
                reactivateInfo = null
            }
        } else {
            SdkConfig.getInstance().tempAccountEntity.let {
                // Returns loginAccount only when the temporary account's type is 2; a null
                // temporary account or any other type gives null.
                if (it?.type == 2) {
                    it.loginAccount
                } else {
                    null
                }
            }
        }
    }
    
    @JvmStatic
    fun updateGameTokenAndDeleteSToken(gameToken: String) {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(12)) {
            m__m.invocationDispatch(12, null, gameToken)
            return
        }
        if (isOpenPassport()) {
            passportPlatform()?.updateGameTokenAndDeleteSToken(gameToken)
        } else {
            // The local path writes the token onto the current account object and saves it through
            // the DAO.
            SdkConfig.getInstance().currentAccountEntity.let {
                it.token = gameToken
                AccountEntityDaoImpl().saveOrUpdate(SdkConfig.getInstance().currentAccountEntity)
            }
        }
    }

    @JvmStatic
    fun clearLoginStatus() {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(13)) {
            m__m.invocationDispatch(13, null, *ArrayHelper.EMPTY)
            return
        }
        if (isOpenPassport()) {
            // On the local path the state is recorded only as a true flag under login_status_os in
            // preferences.
            AccountManager.clearCurrentAccount(false)
        } else {
            PreferenceTools.saveBoolean(
                ComboApplication.getContext(),
                "login_status_os",
                true
            )
        }
    }

    @JvmStatic
    fun clearLastLoginAccountName() {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(14)) {
            m__m.invocationDispatch(14, null, *ArrayHelper.EMPTY)
            return
        }
        // There is no local counterpart, so with the module disabled this does nothing.
        if (isOpenPassport()) {
            passportPlatform()?.clearLastLoginAccountName()
        }
    }

    fun getPassportAppId(): String? {
        val m__m = PassportOSHelper.m__m
        if (m__m != null && m__m.isRedirect(15)) {
            return m__m.invocationDispatch(15, this, *ArrayHelper.EMPTY) as String?
        }
        return passportPlatform()?.passportAppId()
    }
}
