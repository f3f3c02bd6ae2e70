/*
 * Defines the path strings that log calls attach to messages, built as slash-separated segments
 * under two roots, one for UI screens and one for non-UI logic. Private constants hold the
 * intermediate segments, and only the composed PATH_ and UI_PATH_ values are visible elsewhere in
 * the module. Every value is a compile-time constant, so templates that reference other constants
 * are inlined wherever they are used.
 */
package com.landaren.platform.account.oversea.sdk.internal.constant

internal object LogConstant {
    //----------------------------------- Root Path -------------------------------------
    private const val UI_ROOT = "porteOSUI"

    /**
     * Every non-UI segment below nests under this root, so renaming it changes every PATH_ value
     * at once; for example, PATH_CRYPTO_ENCRYPT resolves to torvoVexNonUI/crypto/encrypt.
     */
    private const val ROOT = "torvoVexNonUI"
    private const val ACCOUNT_REPOSITORY = "$ROOT/accountRepository"
    private const val ACCOUNT_MANAGER = "$ROOT/accountManager"
    private const val DEVICE_FP = "$ROOT/deviceFp"
    private const val CRYPTO = "$ROOT/crypto"
    private const val AGE_GATE = "$ROOT/ageGate"
    private const val FEATURE_SWITCH = "$ROOT/featureSwitch"
    private const val TOKEN_VERIFY = "$ROOT/tokenVerify"
    private const val REPORT = "$ROOT/report"
    private const val SERVICE = "$ROOT/service"
    private const val CROSS_TOKEN_LOGIN = "$ROOT/getCrossTokenUrlBySToken"
    private const val SIGN_IN = "$ROOT/signIn"
    /**
     * This segment sits one level deeper than the others, so PATH_SIGN_IN_ENTITY_SUCCESS becomes
     * torvoVexNonUI/signIn/entity/entitySuccess.
     */
    private const val SIGN_IN_ENTITY = "$SIGN_IN/entity"

    private const val GEETEST = "$ROOT/geetest"
    private const val SIGN_UP = "$ROOT/signUp"
    private const val WEB = "$ROOT/web"

    //----------------------------------- Path -------------------------------------

    const val PATH_NETWORK = "$ROOT/network"
    const val PATH_JSON = "$ROOT/json"

    const val PATH_ACCOUNT_REPOSITORY_UPDATE = "$ACCOUNT_REPOSITORY/update"
    const val PATH_ACCOUNT_REPOSITORY_RESTORE = "$ACCOUNT_REPOSITORY/restore"

    const val PATH_ACCOUNT_REPOSITORY_GET_SIGNED_IN_ACCOUNT = "$ACCOUNT_REPOSITORY/getSignedInAccount"

    const val PATH_ACCOUNT_MANAGER_INIT = "$ACCOUNT_MANAGER/init"

    const val PATH_DEVICE_FP_INIT = "$DEVICE_FP/init"

    const val PATH_CRYPTO_KEY_SET = "$CRYPTO/keySet"

    const val PATH_CRYPTO_ENCRYPT = "$CRYPTO/encrypt"

    const val PATH_AGE_GATE_REGISTER = "$AGE_GATE/register"

    const val PATH_FEATURE_SWITCH_PARSE = "$FEATURE_SWITCH/parse"

    const val PATH_REPORT_DATA_BASE = "$REPORT/dataBase"

    const val PATH_GEETEST_START = "$GEETEST/start"

    /**
     * Unlike the single-action paths above, these carry extra segments after the feature name, as
     * in torvoVexNonUI/geetest/checkAigis/inputFormatError.
     */
    const val PATH_GEETEST_AIGIS_FORMAT_ERR = "$GEETEST/checkAigis/inputFormatError"
    const val PATH_GEETEST_EXEC_FAILED = "$GEETEST/execute/failed"
    const val PATH_GEETEST_EMPTY_AIGIS_DATA = "$GEETEST/AigisDataDeserializer"

    const val PATH_TOKEN_VERIFY_S_TOKEN = "$TOKEN_VERIFY/SToken"
    const val PATH_TOKEN_VERIFY_L_TOKEN = "$TOKEN_VERIFY/LToken"
    const val PATH_TOKEN_VERIFY_GAME_TOKEN = "$TOKEN_VERIFY/gameToken"
    const val PATH_TOKEN_VERIFY_C_TOKEN = "$TOKEN_VERIFY/CToken"

    const val PATH_CROSS_TOKEN_RESPONSE = "$CROSS_TOKEN_LOGIN/handleCrossTokenResponse"
    const val PATH_CROSS_TOKEN_URL = "$CROSS_TOKEN_LOGIN/isValidDestUrlForCrossToken"
    const val PATH_CROSS_TOKEN_ACCOUNT = "$CROSS_TOKEN_LOGIN/getValidAccountForCrossToken"

    /**
     * DiagnosticConfigHelper.refresh logs under this path when HttpUtils.create returns no
     * service.
     */
    const val PATH_SERVICE_NULL = "$SERVICE/null"

    const val PATH_SIGN_IN_ENTITY_BIND_EMAIL = "$SIGN_IN_ENTITY/entityBindEmail"
    const val PATH_SIGN_IN_ENTITY_REACTIVATE = "$SIGN_IN_ENTITY/entityReactivate"
    const val PATH_SIGN_IN_ENTITY_TO_ACCOUNT_NULL = "$SIGN_IN_ENTITY/toAccountNull"
    const val PATH_SIGN_IN_ENTITY_SUCCESS = "$SIGN_IN_ENTITY/entitySuccess"
    const val PATH_SIGN_IN_CAPTCHA = "$SIGN_IN/captcha"
    const val PATH_SIGN_IN_WRONG_ACCOUNT_PASSWORD = "$SIGN_IN/wrongAccountPassword"
    const val PATH_SIGN_IN_RISK_VERIFY = "$SIGN_IN/riskVerify"
    const val PATH_SIGN_IN_RISKY_VERIFY_AIGIS = "$SIGN_IN/riskyVerifyAigis"
    /**
     * This value is listed among the sign-in paths but built on SIGN_UP, so it resolves to
     * torvoVexNonUI/signUp/captcha.
     */
    const val PATH_SIGN_UP_CAPTCHA = "$SIGN_UP/captcha"
    const val PATH_SIGN_IN_FAIL = "$SIGN_IN/fail"

    const val PATH_WEB_VERSION = "$WEB/version"

    //------------------------------------ UI Path --------------------------------------
    const val UI_PATH_ACCOUNT_SIGN_IN = "$UI_ROOT/AccountSignIn"
    const val UI_PATH_MA_PARENTAL_CONSENT = "$UI_ROOT/MAParentalConsent"
    const val UI_PATH_MA_PARENT_REQ_SENT = "$UI_ROOT/MAParentRequestSent"
    const val UI_PATH_SIGN_UP_AGE_VERIFICATION = "$UI_ROOT/SignUpAgeVerification"
}
