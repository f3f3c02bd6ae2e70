// Stand-in for the passport servers (sign-in, tokens, verifier tickets, box and static config).
package com.landaren.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher

/**
 * Paths (relative to the stand-in's base URL, which is TorvoVexInfo.apiUrl, boxUrl and
 * staticConfigUrl); answers are in the `{retcode, message, data}` envelope:
 * - account/ma-passport/api/appLoginByPassword, signInByPassword `{account, password}` (both RSA
 *   encrypted with the public half of [privateKey]): a held account that [Account.needsCaptcha]
 *   first gets -3101 with an `x-rpc-aigis` challenge until the request answers it (or carries
 *   `x-rpc-auto_test: true`); a wrong password gives -3208; an account pending deletion gets a
 *   reactivate ticket instead of tokens; otherwise the user info and new SToken, LToken, CToken.
 *   One that [Account.needsEmailBind] also gets a `bind_email_action_ticket`.
 *   An account without a password gets -3213; with the right password, one set to
 *   [Account.signInBan] gets that code, and one that [Account.needsRiskVerify] gets -3235 with an
 *   `x-rpc-verify` ticket until the request carries that header back.
 *   Then one that [Account.needsVnRealName] gets -3237 with a ticket in `x-rpc-real_name` until
 *   the request carries that ticket back in the same header.
 * - account/ma-passport/api/reactivateAccount `{action_ticket}`: ends the pending deletion.
 * - account/ma-passport/api/appLoginByThirdParty `{thirdparty_type, token}`: the account linked to
 *   that third-party token, made on first sight (action_type "regist_by_third_party").
 *   With [newProviderEmail] set, a new third-party token gets a `bind_thirdparty_action_ticket`
 *   instead: getActionTicketInfo tells whether an account holds that email; registerByThirdParty
 *   `{action_ticket}` makes a new account for the token; bindThirdPartyBySToken (Cookie stoken,
 *   `{action_ticket}`) links the token to the Cookie's account. [linkedTo] reads the links.
 * - account/ma-passport/api/appLoginByAuthTicket `{ticket}`: a ticket made by
 *   createAuthTicketBySToken (or [registerAuthTicket]) signs its account in once; any other gives -3003.
 * - account/ma-passport/api/signOut `{token, mid}`: revokes the SToken (later use gives -3203).
 * - account/ma-passport/api/getConfig: whether the age gate is on ([ageGateEnabled], off by default).
 * - account/ma-passport/token/verifySToken, verifyCookieToken, verifyLToken (token in the Cookie),
 *   getBySToken (Cookie + `{dst_token_types}`), getByGameToken `{account_id, game_token}` (the
 *   [Account.gameToken] set by a test, or the current token of an [AccountRoutes] account),
 *   getActionTicketBySToken `{stoken, action_type}`, getCrossTokenUrlBySToken `{stoken, dest}`:
 *   a current token answers; a revoked one -3203; one of an account set by [expireTokens] that
 *   code (-3201); an unknown one -100.
 * - account/ma-verifier/api/getActionTicketInfo `{action_ticket}`, createAuthTicketBySToken.
 * - GET box/api/config/getDiagnosticConfig: [diagnosticVals].
 * - GET static/api/feature/getSwitchStatus: [switchStatus].
 * - POST abtest/config `{app_id, uid, scene_id}` (settings url "abtestUrl"): one entry
 *   `{config_id, configs}` for each comma-separated scene id that [abScenes] holds.
 * The account SDK's data upload (loginsdk/dataUpload) is served by [UploadRoutes].
 */
object PassportRoutes {

    const val TOKEN_INVALID = -100
    const val ACTION_TICKET_INVALID = -3003
    const val NEED_CAPTCHA = -3101
    const val TOKEN_EXPIRED = -3201
    const val TOKEN_REVOKED = -3203
    const val WRONG_PASSWORD = -3208
    const val PROTECTIVE_BAN = -3202
    const val ACCOUNT_BAN = -3204
    const val NEED_SET_PASSWORD = -3213
    const val RISK_VERIFY = -3235

    /**
     * The private half of the passport key pair, which decrypts the account and password of a
     * password sign-in. The stand-in holds none of its own: the test hands it one (see [loadKey]).
     */
    @Volatile
    var privateKey: PrivateKey? = null

    /** A held passport account and its current tokens (empty before the first sign-in). */
    class Account(val name: String, val password: String, val mid: String, val aid: String) {
        @Volatile var sToken = ""
        @Volatile var lToken = ""
        @Volatile var cToken = ""
        /** The legacy game token that getByGameToken exchanges (set by the test). */
        @Volatile var gameToken = ""
        @Volatile var needsCaptcha = false
        /** Pending deletion: a sign-in answers a reactivate ticket. */
        @Volatile var pendingDeletion = false
        /** Non-zero: every token call of this account answers this retcode. */
        @Volatile var tokenError = 0
        /** A password sign-in also answers a bind-email action ticket (the account has no email yet). */
        @Volatile var needsEmailBind = false
        /** Non-zero: a sign-in with the right password answers this retcode ([ACCOUNT_BAN], [PROTECTIVE_BAN]). */
        @Volatile var signInBan = 0
        /** A sign-in (right password) first gets [RISK_VERIFY] with a ticket in `x-rpc-verify`. */
        @Volatile var needsRiskVerify = false
        /** A sign-in (right password) first gets [NEED_VN_REALNAME] with a ticket in `x-rpc-real_name`. */
        @Volatile var needsVnRealName = false
    }

    private val seq = AtomicLong(700000)

    /** How many captcha challenges the server has sent. */
    val captchasIssued = AtomicInteger()

    /** Accounts by login name. */
    val accounts = ConcurrentHashMap<String, Account>()

    private val thirdParty = ConcurrentHashMap<String, Account>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val reactivateTickets = ConcurrentHashMap<String, Account>()
    private val authTickets = ConcurrentHashMap<String, Account>()
    private val actionTickets = ConcurrentHashMap<String, Account>()

    /**
     * The email the provider reports for third-party tokens the server has not seen; set, such a
     * token signs in to no account but gets a bind ticket (link an account or make a new one).
     */
    @Volatile
    var newProviderEmail: String? = null

    /** A bind ticket's third-party token ("type:token") and the provider's email. */
    private class Unlinked(val linkKey: String, val email: String)

    private val bindTickets = ConcurrentHashMap<String, Unlinked>()

    /** The account a third-party token of [type] (a LoginType name: "GOOGLE", ...) is linked to, if any. */
    fun linkedTo(type: String, thirdToken: String): Account? = thirdParty["$type:$thirdToken"]

    /** Whether getConfig says the age gate is on (set by a test or the example host). */
    @Volatile
    var ageGateEnabled = false

    /** The diagnostic switches that getDiagnosticConfig answers (strings, as the box server sends). */
    val diagnosticVals = JsonObject().apply { addProperty("enabled", "false") }

    /** The switch map that getSwitchStatus answers. */
    val switchStatus = JsonObject().apply { addProperty("ui_v2", false) }

    /** The A/B settings of each scene (for example "loginType" to "porte"). */
    val abScenes = ConcurrentHashMap<String, Map<String, String>>()

    fun addAccount(name: String, password: String): Account {
        val id = seq.incrementAndGet().toString()
        return Account(name, password, "mid$id", id).also { accounts[name] = it }
    }

    /** Makes every token call of [account] answer [code] (the server expired or revoked them). */
    fun expireTokens(account: Account, code: Int = TOKEN_EXPIRED) {
        account.tokenError = code
    }

    /** Reads a PKCS#8 PEM text into [privateKey]. */
    fun loadKey(pkcs8Pem: String) {
        privateKey = readKey(pkcs8Pem)
    }

    /** The RSA private key of a PKCS#8 PEM text. */
    internal fun readKey(pkcs8Pem: String): PrivateKey {
        val der = Base64.getMimeDecoder().decode(pkcs8Pem.replace(Regex("-----[A-Z ]+-----"), ""))
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
    }

    fun install() {
        val api = "account/ma-passport/api/"
        val token = "account/ma-passport/token/"
        val verifier = "account/ma-verifier/api/"
        StandInServer.route("POST", api + "appLoginByPassword") { passwordLogin(it) }
        StandInServer.route("POST", api + "signInByPassword") { passwordLogin(it) }
        StandInServer.route("POST", api + "reactivateAccount") { reactivate(it) }
        StandInServer.route("POST", api + "appLoginByThirdParty") { thirdPartyLogin(it) }
        StandInServer.route("POST", api + "appLoginByAuthTicket") { authTicketLogin(it) }
        StandInServer.route("POST", api + "registerByThirdParty") { req ->
            val unlinked = bindTickets.remove(StandInServer.bodyJson(req).str("action_ticket"))
                ?: return@route StandInServer.envelope(ACTION_TICKET_INVALID, "action ticket invalid")
            val account = thirdParty.getOrPut(unlinked.linkKey) { addAccount(unlinked.email, "") }
            StandInServer.ok(signIn(account).apply { addProperty("action_type", "regist_by_third_party") })
        }
        StandInServer.route("POST", api + "bindThirdPartyBySToken") { req ->
            withCookieToken(req, "stoken") { account ->
                val unlinked = bindTickets.remove(StandInServer.bodyJson(req).str("action_ticket"))
                    ?: return@withCookieToken StandInServer.envelope(ACTION_TICKET_INVALID, "action ticket invalid")
                thirdParty[unlinked.linkKey] = account
                StandInServer.ok(loginData(account, listOf(1, 2, 4)))
            }
        }
        StandInServer.route("POST", api + "signOut") { signOut(it) }
        StandInServer.route("POST", api + "getConfig") {
            StandInServer.ok(JsonObject().apply { addProperty("is_age_gate_enabled", ageGateEnabled) })
        }
        StandInServer.route("POST", token + "verifySToken") { req ->
            withCookieToken(req, "stoken") { StandInServer.ok(loginData(it, listOf(1))) }
        }
        StandInServer.route("POST", token + "verifyCookieToken") { req ->
            withCookieToken(req, "cookie_token") { StandInServer.ok(JsonObject()) }
        }
        StandInServer.route("POST", token + "verifyLToken") { req ->
            withCookieToken(req, "ltoken") { StandInServer.ok(JsonObject()) }
        }
        StandInServer.route("POST", token + "getBySToken") { req ->
            withCookieToken(req, "stoken") { StandInServer.ok(loginData(it, tokenTypes(req))) }
        }
        StandInServer.route("POST", token + "getByGameToken") { gameTokenExchange(it) }
        StandInServer.route("POST", token + "getActionTicketBySToken") { req ->
            withToken(StandInServer.bodyJson(req).str("stoken")) { account ->
                val ticket = newTicket(actionTickets, account)
                StandInServer.ok(JsonObject().apply {
                    addProperty("ticket", ticket)
                    add("user_info", userInfo(account))
                })
            }
        }
        StandInServer.route("POST", token + "getCrossTokenUrlBySToken") { req ->
            val body = StandInServer.bodyJson(req)
            withToken(body.str("stoken")) { account ->
                val dest = body.str("dest")
                val ticket = newTicket(actionTickets, account)
                val url = dest + (if ('?' in dest) "&" else "?") + "cross_token=$ticket"
                StandInServer.ok(JsonObject().apply { addProperty("url", url) })
            }
        }
        StandInServer.route("POST", verifier + "getActionTicketInfo") { req ->
            bindTickets[StandInServer.bodyJson(req).str("action_ticket")]?.let { unlinked ->
                return@route StandInServer.ok(JsonObject().apply {
                    add("bind_thirdparty_ext", JsonObject().apply {
                        addProperty("third_party_email_bounded", accounts.containsKey(unlinked.email))
                        addProperty("third_party_email", unlinked.email)
                    })
                })
            }
            val account = actionTickets[StandInServer.bodyJson(req).str("action_ticket")]
                ?: return@route StandInServer.envelope(ACTION_TICKET_INVALID, "action ticket invalid")
            StandInServer.ok(JsonObject().apply {
                add("bind_thirdparty_ext", JsonObject().apply {
                    addProperty("third_party_email_bounded", false)
                    addProperty("third_party_email", account.name)
                })
            })
        }
        StandInServer.route("POST", verifier + "createAuthTicketBySToken") { req ->
            withCookieToken(req, "stoken") { account ->
                StandInServer.ok(JsonObject().apply {
                    addProperty("auth_ticket", newTicket(authTickets, account))
                    add("user_info", userInfo(account))
                })
            }
        }
        StandInServer.route("GET", "box/api/config/getDiagnosticConfig") {
            StandInServer.ok(JsonObject().apply { add("vals", diagnosticVals.deepCopy()) })
        }
        StandInServer.route("GET", "static/api/feature/getSwitchStatus") {
            StandInServer.ok(JsonObject().apply { add("switchStatusMap", switchStatus.deepCopy()) })
        }
        StandInServer.route("POST", "abtest/config") { req ->
            val scenes = StandInServer.bodyJson(req).str("scene_id").split(',').filter { abScenes.containsKey(it) }
            StandInServer.ok(JsonArray().apply {
                scenes.forEach { scene ->
                    add(JsonObject().apply {
                        addProperty("config_id", scene)
                        add("configs", JsonObject().apply { abScenes[scene]!!.forEach { (k, v) -> addProperty(k, v) } })
                    })
                }
            })
        }
    }

    private fun passwordLogin(request: RecordedRequest): MockResponse {
        val key = privateKey ?: error("no passport private key: the test sets PassportRoutes.privateKey")
        val body = StandInServer.bodyJson(request)
        val account = accounts[decrypt(key, body.str("account"))]
        if (account != null && account.needsCaptcha && request.getHeader("x-rpc-auto_test") != "true" &&
            !captchaAnswered(request.getHeader("x-rpc-aigis"))
        ) {
            return captchaChallenge()
        }
        signInStop(account, decrypt(key, body.str("password")), request.getHeader("x-rpc-verify"))?.let { return it }
        if (account == null || account.password != decrypt(key, body.str("password"))) {
            return StandInServer.envelope(WRONG_PASSWORD, "Incorrect account or password")
        }
        realNameStop(account, request.getHeader("x-rpc-real_name"))?.let { return it }
        if (account.pendingDeletion) {
            return StandInServer.ok(JsonObject().apply {
                addProperty("reactivate_action_ticket", newTicket(reactivateTickets, account))
            })
        }
        if (account.needsEmailBind) return StandInServer.ok(signInAskingEmailBind(account))
        return StandInServer.ok(signIn(account))
    }

    /** A sign-in whose answer asks to bind an email first, with the action ticket the bind page takes. */
    private fun signInAskingEmailBind(account: Account): JsonObject = signIn(account).apply {
        addProperty("bind_email_action_ticket", newTicket(actionTickets, account))
    }

    /**
     * The auth ticket that the register page gets from the server for the account it made; an
     * auth-ticket sign-in takes it once.
     */
    fun registerAuthTicket(account: Account): String = newTicket(authTickets, account)

    /** The risk-verify headers handed out and not yet used: a retried sign-in carries one back. */
    private val riskVerifies = ConcurrentHashMap.newKeySet<String>()

    /**
     * What stops a sign-in of [account] before its tokens are issued (null: nothing): an account
     * without a password (made by a third-party sign-in) is asked to set one; with the right
     * [password], a ban, or a risk verification until [verify] is a header that was handed out.
     */
    private fun signInStop(account: Account?, password: String?, verify: String?): MockResponse? {
        if (account == null) return null
        if (account.password.isEmpty()) return StandInServer.envelope(NEED_SET_PASSWORD, "Set a password for this account first")
        if (account.password != password) return null
        if (account.signInBan != 0) {
            val why = if (account.signInBan == PROTECTIVE_BAN) "locked for its safety: reset the password" else "suspended"
            return StandInServer.envelope(account.signInBan, "This account is $why")
        }
        if (!account.needsRiskVerify || (verify != null && riskVerifies.remove(verify))) return null
        val verifyStr = JsonObject().apply { addProperty("ticket", UUID.randomUUID().toString()); addProperty("verifyType", 1) }
        val header = JsonObject().apply { addProperty("verify_str", verifyStr.toString()) }.toString()
        riskVerifies += header
        return StandInServer.envelope(RISK_VERIFY, "Verify that it is you").setHeader("x-rpc-verify", header)
    }

    const val NEED_VN_REALNAME = -3237

    /** The real-name tickets handed out and not yet used, with their account. */
    private val realNameTickets = ConcurrentHashMap<String, Account>()

    /**
     * [NEED_VN_REALNAME] with a ticket in `x-rpc-real_name` (the real-name page's action ticket) for
     * an account that [Account.needsVnRealName], until the sign-in carries back a ticket handed out
     * for that account (null: go on).
     */
    private fun realNameStop(account: Account, realName: String?): MockResponse? {
        if (!account.needsVnRealName || (realName != null && realNameTickets.remove(realName, account))) return null
        return StandInServer.envelope(NEED_VN_REALNAME, "Verify your real name first")
            .setHeader("x-rpc-real_name", newTicket(realNameTickets, account))
    }

    private fun reactivate(request: RecordedRequest): MockResponse {
        val account = reactivateTickets.remove(StandInServer.bodyJson(request).str("action_ticket"))
            ?: return StandInServer.envelope(ACTION_TICKET_INVALID, "action ticket invalid")
        account.pendingDeletion = false
        return StandInServer.ok(signIn(account))
    }

    private fun thirdPartyLogin(request: RecordedRequest): MockResponse {
        val body = StandInServer.bodyJson(request)
        val type = body.str("thirdparty_type")
        val thirdToken = body.str("token")
        if (type.isEmpty() || thirdToken.isEmpty()) return StandInServer.envelope(TOKEN_INVALID, "third-party token invalid")
        val linkKey = "$type:$thirdToken"
        val isNew = !thirdParty.containsKey(linkKey)
        val email = newProviderEmail
        if (isNew && email != null) {
            return StandInServer.ok(JsonObject().apply {
                addProperty("bind_thirdparty_action_ticket", UUID.randomUUID().toString().also { bindTickets[it] = Unlinked(linkKey, email) })
            })
        }
        val account = thirdParty.getOrPut(linkKey) { addAccount("$type-${seq.get() + 1}@third.test", "") }
        return StandInServer.ok(signIn(account).apply {
            if (isNew) addProperty("action_type", "regist_by_third_party")
        })
    }

    private fun authTicketLogin(request: RecordedRequest): MockResponse {
        val account = authTickets.remove(StandInServer.bodyJson(request).str("ticket"))
            ?: return StandInServer.envelope(ACTION_TICKET_INVALID, "auth ticket invalid")
        return StandInServer.ok(signIn(account))
    }

    private fun signOut(request: RecordedRequest): MockResponse {
        val sToken = StandInServer.bodyJson(request).getAsJsonObject("token")?.str("token") ?: ""
        return withToken(sToken) { account ->
            revoked += listOf(account.sToken, account.lToken, account.cToken)
            account.sToken = ""; account.lToken = ""; account.cToken = ""
            StandInServer.ok(JsonObject())
        }
    }

    private fun gameTokenExchange(request: RecordedRequest): MockResponse {
        val body = StandInServer.bodyJson(request)
        val aid = body.str("account_id")
        val gameToken = body.str("game_token")
        // A legacy account of the account server ([AccountRoutes]) gets its passport account, with
        // the same id, on its first exchange.
        val account = accounts.values.firstOrNull { it.aid == aid && it.gameToken.isNotEmpty() && it.gameToken == gameToken }
            ?: AccountRoutes.accounts.values.firstOrNull { it.uid == aid && it.token.isNotEmpty() && it.token == gameToken }
                ?.let { legacy -> accounts.getOrPut(legacy.name) { Account(legacy.name, legacy.password, "mid${legacy.uid}", legacy.uid) } }
            ?: return StandInServer.envelope(TOKEN_INVALID, "game token invalid")
        if (account.sToken.isEmpty()) issueTokens(account)
        return StandInServer.ok(loginData(account, tokenTypes(request)))
    }

    /** Runs [block] with the account whose current token is the Cookie's [name] (or its v2 form). */
    private fun withCookieToken(request: RecordedRequest, name: String, block: (Account) -> MockResponse): MockResponse {
        val cookies = (request.getHeader("Cookie") ?: "").split(';').mapNotNull {
            val parts = it.trim().split('=', limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
        return withToken(cookies[name + "_v2"] ?: cookies[name] ?: "", block)
    }

    private fun withToken(token: String, block: (Account) -> MockResponse): MockResponse {
        if (token.isEmpty()) return StandInServer.envelope(TOKEN_INVALID, "token invalid")
        if (token in revoked) return StandInServer.envelope(TOKEN_REVOKED, "token revoked")
        val account = accounts.values.firstOrNull { token == it.sToken || token == it.lToken || token == it.cToken }
            ?: return StandInServer.envelope(TOKEN_INVALID, "token invalid")
        if (account.tokenError != 0) return StandInServer.envelope(account.tokenError, "token expired")
        return block(account)
    }

    private fun signIn(account: Account): JsonObject {
        issueTokens(account)
        return loginData(account, listOf(1, 2, 4))
    }

    private fun issueTokens(account: Account) {
        account.sToken = "v2_S" + UUID.randomUUID()
        account.lToken = "v2_L" + UUID.randomUUID()
        account.cToken = "v2_C" + UUID.randomUUID()
        account.tokenError = 0
    }

    private fun loginData(account: Account, types: List<Int>) = JsonObject().apply {
        add("user_info", userInfo(account))
        add("tokens", JsonArray().apply {
            types.forEach { type ->
                val value = when (type) { 1 -> account.sToken; 2 -> account.lToken; 4 -> account.cToken; else -> return@forEach }
                add(JsonObject().apply { addProperty("token_type", type); addProperty("token", value) })
            }
        })
    }

    private fun userInfo(account: Account) = JsonObject().apply {
        addProperty("mid", account.mid)
        addProperty("aid", account.aid)
        addProperty("account_name", account.name.substringBefore('@'))
        addProperty("email", account.name)
        addProperty("area_code", "")
        addProperty("mobile", "")
        addProperty("country", "US")
        add("links", JsonArray())
    }

    private fun tokenTypes(request: RecordedRequest): List<Int> =
        StandInServer.bodyJson(request).get("dst_token_types")
            ?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: listOf(1)

    /** -3101 with a challenge in x-rpc-aigis: `{mmt_type:1, session_id, data:"{gt, challenge, ...}"}`. */
    private fun captchaChallenge(): MockResponse {
        val session = UUID.randomUUID().toString()
        val challenge = UUID.randomUUID().toString().replace("-", "")
        challenges[session] = challenge
        captchasIssued.incrementAndGet()
        val data = JsonObject().apply {
            addProperty("gt", "stand-in-gt")
            addProperty("challenge", challenge)
            addProperty("new_captcha", 1)
            addProperty("success", 1)
            addProperty("use_v4", false)
        }
        val aigis = JsonObject().apply {
            addProperty("mmt_type", 1)
            addProperty("session_id", session)
            addProperty("data", data.toString())
        }
        return StandInServer.envelope(NEED_CAPTCHA, "captcha required").setHeader("x-rpc-aigis", aigis.toString())
    }

    /** The answer is "<session_id>;<Base64 JSON>" whose geetest_validate is the MD5 of the challenge. */
    private fun captchaAnswered(aigis: String?): Boolean {
        val (session, encoded) = aigis?.split(';', limit = 2)?.takeIf { it.size == 2 } ?: return false
        val challenge = challenges.remove(session) ?: return false
        val answer = runCatching { JsonParser.parseString(String(Base64.getDecoder().decode(encoded))).asJsonObject }
            .getOrNull() ?: return false
        return answer.str("geetest_validate") == md5(challenge)
    }

    private fun newTicket(into: MutableMap<String, Account>, account: Account): String =
        UUID.randomUUID().toString().also { into[it] = account }

    /** [text] (Base64 of RSA PKCS#1 ciphertext) decrypted with [key]; null when it does not decrypt. */
    internal fun decrypt(key: PrivateKey, text: String): String? = runCatching {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        String(cipher.doFinal(Base64.getDecoder().decode(text)), Charsets.UTF_8)
    }.getOrNull()

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun JsonObject.str(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
}
