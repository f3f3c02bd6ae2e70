// Stand-in for the legacy account server (init config, password login, token check, guest login).
package com.landaren.stub.server

import com.google.gson.JsonObject
import okhttp3.mockwebserver.RecordedRequest
import java.security.PrivateKey
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Paths (relative to the stand-in's base URL, which is the settings' "accountApi"; "loadConfig"
 * is `<base>combo/init/loadConfig`):
 * - GET/POST combo/init/loadConfig: the init config in [initConfig].
 * - POST account/login and account/login/v2 `{account, password, is_crypto}`: an account in
 *   [accounts] with that password logs in with a new token; otherwise retcode [WRONG_PASSWORD].
 *   With `is_crypto` true the password is RSA-encrypted: it is read with [privateKey].
 * - POST account/verify and account/verify/v2 `{uid, token}`: the account when the token is its
 *   current one; otherwise retcode -100 (token invalid).
 * - POST guest/login `{client, device, ...}`: one guest per device, the same on each call.
 * - POST account/third-party/login/v2 `{thirdparty, access_token}`: the account linked to that
 *   provider token (made on its first login), with a new token; no token: retcode -100.
 */
object AccountRoutes {

    const val WRONG_PASSWORD = -202
    const val TOKEN_INVALID = -100

    /** A held account: its login name, password, uid and current token. */
    class Account(val name: String, val password: String, val uid: String, @Volatile var token: String = "") {
        /** The account's mobile, in its login answer (set by a test). */
        @Volatile var mobile = ""
        /** The account's country, in its login answer (set by a test). */
        @Volatile var country = "US"
        /** The account must verify its Vietnamese real name before it signs in (set by a test). */
        @Volatile var needsVnRealName = false
    }

    /**
     * The private half of the legacy key pair, which decrypts `is_crypto` passwords. The stand-in
     * holds none of its own: the test or the example host hands it one (see [loadKey]).
     */
    @Volatile
    var privateKey: PrivateKey? = null

    /** Reads a PKCS#8 PEM text into [privateKey]. */
    fun loadKey(pkcs8Pem: String) {
        privateKey = PassportRoutes.readKey(pkcs8Pem)
    }

    private val uidSeq = AtomicLong(100000)

    /** Accounts by login name (email or user name). */
    val accounts = ConcurrentHashMap<String, Account>()

    private val guests = ConcurrentHashMap<String, Account>()
    /** Accounts by the provider identity linked to them (`thirdparty:access_token`). */
    val linked = ConcurrentHashMap<String, Account>()

    /** The init config the server answers with (InitConfig's fields). */
    val initConfig = JsonObject().apply {
        addProperty("guest", true)
        addProperty("thirdparty", "gl,fb,tw")
        addProperty("enable_age_gate", false)
    }

    fun addAccount(name: String, password: String): Account =
        Account(name, password, uidSeq.incrementAndGet().toString()).also { accounts[name] = it }

    fun install() {
        StandInServer.route("GET", "combo/init/loadConfig") { StandInServer.ok(initConfig) }
        StandInServer.route("POST", "combo/init/loadConfig") { StandInServer.ok(initConfig) }
        StandInServer.route("POST", "account/login") { login(it) }
        StandInServer.route("POST", "account/login/v2") { login(it) }
        StandInServer.route("POST", "account/verify") { verify(it) }
        StandInServer.route("POST", "account/verify/v2") { verify(it) }
        StandInServer.route("POST", "guest/login") { guestLogin(it) }
        StandInServer.route("POST", "account/third-party/login/v2") { thirdPartyLogin(it) }
    }

    private fun thirdPartyLogin(request: RecordedRequest) = run {
        val body = StandInServer.bodyJson(request)
        val provider = body.get("thirdparty")?.asString ?: ""
        val providerToken = body.get("access_token")?.asString ?: ""
        if (provider.isEmpty() || providerToken.isEmpty()) {
            StandInServer.envelope(TOKEN_INVALID, "third-party token invalid")
        } else {
            val account = linked.getOrPut("$provider:$providerToken") { addAccount("$provider-${uidSeq.get() + 1}@provider.test", "") }
            account.token = UUID.randomUUID().toString()
            StandInServer.ok(loginAnswer(account))
        }
    }

    private fun login(request: RecordedRequest) = run {
        val body = StandInServer.bodyJson(request)
        val account = accounts[body.get("account")?.asString ?: ""]
        val password = body.get("password")?.asString ?: ""
        val plain = if (body.get("is_crypto")?.asBoolean != true) password else PassportRoutes.decrypt(
            privateKey ?: error("no account private key: the test hands one to AccountRoutes.loadKey"), password)
        if (account == null || account.password != plain) {
            StandInServer.envelope(WRONG_PASSWORD, "account or password error")
        } else {
            account.token = UUID.randomUUID().toString()
            StandInServer.ok(loginAnswer(account))
        }
    }

    private fun verify(request: RecordedRequest) = run {
        val body = StandInServer.bodyJson(request)
        val uid = body.get("uid")?.asString
        val account = accounts.values.firstOrNull { it.uid == uid }
        if (account == null || account.token.isEmpty() || account.token != body.get("token")?.asString) {
            StandInServer.envelope(TOKEN_INVALID, "token invalid")
        } else {
            StandInServer.ok(loginAnswer(account))
        }
    }

    private fun guestLogin(request: RecordedRequest) = run {
        val device = StandInServer.bodyJson(request).get("device")?.asString ?: ""
        val isNew = !guests.containsKey(device)
        val guest = guests.getOrPut(device) {
            Account("", "", uidSeq.incrementAndGet().toString(), UUID.randomUUID().toString())
        }
        StandInServer.ok(JsonObject().apply {
            addProperty("guest_id", guest.uid)
            addProperty("token", guest.token)
            addProperty("country", "US")
            addProperty("is_new_register", isNew)
        })
    }

    private fun loginAnswer(account: Account) = JsonObject().apply {
        add("account", JsonObject().apply {
            addProperty("uid", account.uid)
            addProperty("token", account.token)
            addProperty("name", account.name)
            addProperty("email", if (account.name.contains("@")) account.name else "")
            addProperty("mobile", account.mobile)
            addProperty("country", account.country)
            // a deactivated account (BindRoutes.reactivateTickets) signs in only after reactivation
            addProperty("reactivate_ticket", BindRoutes.reactivateTickets.entries.firstOrNull { it.value == account.uid }?.key)
            addProperty("device_grant_ticket", BindRoutes.deviceGrants[account.uid])
        })
        addProperty("reactivate_required", BindRoutes.reactivateTickets.containsValue(account.uid))
        addProperty("realname_operation", if (account.needsVnRealName) "VNRealname" else "")
        // an account in BindRoutes.deviceGrants signs in from a device it must grant first
        addProperty("device_grant_required", BindRoutes.deviceGrants.containsKey(account.uid))
    }
}
