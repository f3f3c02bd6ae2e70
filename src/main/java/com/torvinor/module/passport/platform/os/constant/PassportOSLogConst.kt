/*
 * Holds the passport log path strings and a table, tkCodeMap, that maps log paths to negative
 * integer codes. Most table keys join a module name from name(Module...) to a path with a slash,
 * while the two init paths are keys on their own, so a caller must build its key the same way to
 * get a match. Codes in one path family share their leading digits: the Common login verify
 * sub-paths take -104_00, -104_10 and -104_20, that is -10400, -10410 and -10420.
 */
package com.torvinor.module.passport.platform.os.constant

import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.name

object PassportOSLogConst {
    @JvmField
    var m__m: RuntimeDirector? = null

    // 初始化
    const val PATH_INIT = "passport/init"
    const val PATH_INIT_AB = "passport/init/abtest"

    /**
     * Every path literal in this object begins with this segment, but each one is spelled out in
     * full rather than built from ROOT.
     */
    const val ROOT = "passport"
    const val PATH_REGISTER = "passport/web/register"
    const val PATH_FORGOT = "passport/web/forgot"
    const val PATH_AFTER_LOGIN = "passport/login/afterLogin"
    /**
     * PATH_LOGIN, PATH_LOGIN_AUTH, PATH_LOGIN_VERIFY, PATH_USER_CENTER, PATH_VN_REAL_NAME and the
     * Twitter agent path have no tkCodeMap entry, so looking any of them up returns null.
     */
    const val PATH_LOGIN = "passport/login"
    const val PATH_LOGIN_PWD = "passport/login/pwd"
    const val PATH_LOGIN_AUTH = "passport/login/auth"
    const val PATH_LOGIN_THIRD = "passport/login/third"
    const val PATH_LOGIN_THIRD_AGENT = "passport/login/thirdAgent"
    const val PATH_LOGIN_THIRD_AGENT_TWITTER = "passport/login/thirdAgent/Twitter"
    const val PATH_LOGIN_GUEST = "passport/login/guest"
    const val PATH_LOGIN_AFTER_REGISTER = "passport/login/loginAfterRegister"
    const val PATH_LOGIN_VERIFY = "passport/login/verify"
    const val PATH_MIGRATE = "passport/login/migrate"
    const val PATH_USER_CENTER = "passport/web/userCenter"
    const val PATH_WEB = "passport/web"
    const val PATH_LOGIN_VERIFY_AUTO = "passport/login/verify/auto"
    const val PATH_LOGIN_VERIFY_SELECT_UI = "passport/login/verify/selectUI"
    const val PATH_LOGIN_VERIFY_CHECK_STATE = "passport/login/verify/checkState"
    const val PATH_VN_REAL_NAME = "passport/web/vnRealName"

    /**
     * Keys are built once, when the object is initialised, and a lookup needs the exact string.
     * For example, name(Module.Common) + "/" + PATH_LOGIN_PWD gives -10100, while the bare
     * PATH_LOGIN_PWD gives null. The map is a mutable HashMap, so a put at runtime changes the
     * table for every caller.
     */
    val tkCodeMap: HashMap<String, Int> = hashMapOf(
        PATH_INIT to -100_00,
        PATH_INIT_AB to -100_10,
        name(Module.Common) + "/" + PATH_LOGIN_PWD to -101_00,
        name(Module.Common) + "/" + PATH_LOGIN_THIRD to -102_00,
        name(Module.Common) + "/" + PATH_LOGIN_GUEST to -103_00,
        name(Module.Common) + "/" + PATH_LOGIN_VERIFY_AUTO to -104_00,
        name(Module.Common) + "/" + PATH_LOGIN_VERIFY_SELECT_UI to -104_10,
        name(Module.Common) + "/" + PATH_LOGIN_VERIFY_CHECK_STATE to -104_20,
        name(Module.Common) + "/" + PATH_LOGIN_AFTER_REGISTER to -104_30,
        name(Module.Common) + "/" + PATH_MIGRATE to -105_00,
        name(Module.Common) + "/" + PATH_AFTER_LOGIN to -106_00,
        name(Module.Common) + "/" + PATH_WEB to -107_00,
        name(Module.Common) + "/" + PATH_REGISTER to -108_00,
        name(Module.Common) + "/" + PATH_FORGOT to -109_00,
        name(Module.Common) + "/" + PATH_LOGIN_THIRD_AGENT to -110_00,
        name(Module.API) + "/torvoVexNonUI/accountManager/init" to -201_00,
        name(Module.DataBase) + "/torvoVexNonUI/accountRepository/restore" to -202_00,
        name(Module.DataBase) + "/torvoVexNonUI/accountRepository/update" to -202_10,
        name(Module.DataBase) + "/torvoVexNonUI/accountRepository/getSignedInAccount" to -202_20,
        name(Module.API) + "/torvoVexNonUI/signUp/captcha" to -204_00,
        name(Module.API) + "/torvoVexNonUI/tokenVerify/LToken" to -205_00,
        name(Module.API) + "/torvoVexNonUI/tokenVerify/CToken" to -205_10,
        name(Module.API) + "/torvoVexNonUI/tokenVerify/SToken" to -205_20,
        name(Module.API) + "/torvoVexNonUI/getCrossTokenUrlBySToken/isValidDestUrlForCrossToken" to -205_40,
        name(Module.API) + "/torvoVexNonUI/getCrossTokenUrlBySToken/getValidAccountForCrossToken" to -205_50,
        name(Module.API) + "/torvoVexNonUI/getCrossTokenUrlBySToken/handleCrossTokenResponse" to -205_60,
        name(Module.API) + "/torvoVexNonUI/service/null" to -206_00,
        name(Module.API) + "/torvoVexNonUI/report/dataBase" to -207_00,
        name(Module.API) + "/torvoVexNonUI/crypto/keySet" to -208_00,
        name(Module.API) + "/torvoVexNonUI/crypto/encrypt" to -208_10,
        name(Module.API) + "/torvoVexNonUI/geetest/start" to -209_00,
        name(Module.API) + "/torvoVexNonUI/geetest/AigisDataDeserializer" to -209_10,
        name(Module.API) + "/torvoVexNonUI/geetest/checkAigis/inputFormatError" to -209_20,
        name(Module.API) + "/torvoVexNonUI/geetest/execute/failed" to -209_30,
        name(Module.API) + "/torvoVexNonUI/web/version" to -210_00,
        name(Module.API) + "/torvoVexNonUI/featureSwitch/parse" to -211_00,
        name(Module.API) + "/torvoVexNonUI/json" to -212_00,
        name(Module.API) + "/torvoVexNonUI/deviceFp/init" to -213_00,
    )
}
