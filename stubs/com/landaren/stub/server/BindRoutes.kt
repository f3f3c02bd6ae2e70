// Stand-in for the account server's bind, captcha, ticket, risk, device-grant, device-list and reactivation paths.
package com.landaren.stub.server

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Paths (relative to the "accountApi" URL, which is the stand-in's base; "otherDevicesList" is `<base>device/list`):
 * - POST guest/bind `{guest_id, account_id, game_token}`: links the guest to the account once; a
 *   guest already linked gives retcode -3101, missing fields -3100.
 * - POST risky/check `{action_type, api_name, username, ...}`: a risk id with action "ACTION_NONE" (no
 *   captcha); for a user name in [captchaUsers], "ACTION_GEETEST" with a captcha challenge that
 *   captcha/email, captcha/mobile/send and device/pre-grant then need solved in their `x-rpc-risky`
 *   header ("id=..;c=<challenge>;s=..;v=<md5(challenge + gt)>"), else -3102.
 * - POST ticket/create `{action_type, account_id, game_token}`: an action ticket for that account and action.
 * - POST captcha/email `{action_type, email}`: remembers a code for the email ([codes]); no email -3100.
 * - POST account/bind-email `{action_ticket, email, captcha}`: binds when the code matches, else -3202.
 * - POST captcha/mobile/send `{action_ticket, mobile|safe_mobile}` and captcha/mobile/verify `{action_ticket, captcha}`.
 * - POST device/pre-grant `{action_ticket, device, way}`: a grant ticket, sending a code for the way;
 *   device/grant `{code, ticket}`: the account's uid and a new token when the code matches (the device
 *   is then granted: the account leaves [deviceGrants]), else -3202.
 * - POST device/list `{game_token, account_id}` and device/ack-newer `{latest_id, ...}`: the devices in
 *   [devices] newer than the account's last acknowledged id.
 * - POST account/reactivate `{action_ticket}`: the account behind a ticket from [reactivateTickets].
 * - POST account/third-party/bind `{thirdparty, access_token, account_id, game_token}`: links the
 *   provider identity to the account when the game token is its current one (else -100), for
 *   [AccountRoutes]' provider logins; an identity linked to another account gives -3101.
 */
object BindRoutes {

    /** The code this server "sent", by email, mobile or grant ticket; tests read it as the user would. */
    val codes = ConcurrentHashMap<String, String>()

    /** Action tickets: ticket to `account_id`. */
    val tickets = ConcurrentHashMap<String, String>()

    /** Emails bound, by account id. */
    val emails = ConcurrentHashMap<String, String>()

    /** Guest ids already linked to an account, with that account's id. */
    val boundGuests = ConcurrentHashMap<String, String>()

    /** Other devices per account id: `{id, device_model, created_time}`, id increasing. */
    val devices = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** Last device id each account acknowledged. */
    val acked = ConcurrentHashMap<String, Long>()

    /** Reactivation tickets: ticket to account id. */
    val reactivateTickets = ConcurrentHashMap<String, String>()

    /**
     * Accounts whose next login is from a device they must grant: account id to the action ticket
     * the login answer carries (also put in [tickets]); a grant removes the entry.
     */
    val deviceGrants = ConcurrentHashMap<String, String>()

    private val grantTickets = ConcurrentHashMap<String, String>()

    /** User names whose risk check asks for a captcha first (set by a test or the example host). */
    val captchaUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Captcha challenges by the risk id they were sent with, until solved. */
    private val challenges = ConcurrentHashMap<String, String>()

    /** The data of an answer that carries none: an empty object, as the server sends. */
    private val NO_DATA = emptyMap<String, Any>()

    fun install() {
        StandInServer.route("POST", "guest/bind") { request ->
            val body = StandInServer.bodyJson(request)
            val guest = body.text("guest_id")
            val account = body.text("account_id")
            when {
                guest.isEmpty() || account.isEmpty() || body.text("game_token").isEmpty() ->
                    StandInServer.envelope(-3100, "guest_id, account_id and game_token are required")
                boundGuests.putIfAbsent(guest, account) != null -> StandInServer.envelope(-3101, "guest already bound")
                else -> StandInServer.ok(NO_DATA)
            }
        }
        StandInServer.route("POST", "risky/check") { request ->
            val body = StandInServer.bodyJson(request)
            if (body.text("username") !in captchaUsers) {
                StandInServer.ok(mapOf("id" to "risk-" + body.text("action_type"), "action" to "ACTION_NONE"))
            } else {
                val id = "risk-" + body.text("action_type") + "-" + UUID.randomUUID()
                val challenge = UUID.randomUUID().toString().replace("-", "").also { challenges[id] = it }
                StandInServer.ok(mapOf("id" to id, "action" to "ACTION_GEETEST",
                    "geetest" to mapOf("gt" to CAPTCHA_GT, "challenge" to challenge, "success" to 1, "new_captcha" to true)))
            }
        }
        StandInServer.route("POST", "ticket/create") { request ->
            val body = StandInServer.bodyJson(request)
            val account = body.text("account_id")
            if (account.isEmpty() || body.text("game_token").isEmpty()) {
                StandInServer.envelope(-3100, "account_id and game_token are required")
            } else {
                val ticket = body.text("action_type") + "-" + UUID.randomUUID()
                tickets[ticket] = account
                StandInServer.ok(mapOf("ticket" to ticket))
            }
        }
        StandInServer.route("POST", "captcha/email") { request ->
            val email = StandInServer.bodyJson(request).text("email")
            if (!captchaSolved(request)) StandInServer.envelope(-3102, "captcha not solved")
            else if (email.isEmpty()) StandInServer.envelope(-3100, "email is required")
            else StandInServer.ok(NO_DATA).also { codes[email] = newCode() }
        }
        StandInServer.route("POST", "account/bind-email") { request ->
            val body = StandInServer.bodyJson(request)
            val account = tickets[body.text("action_ticket")]
            val email = body.text("email")
            when {
                account == null -> StandInServer.envelope(-3201, "action ticket not found")
                codes[email] == null || codes[email] != body.text("captcha") -> StandInServer.envelope(-3202, "wrong code")
                else -> {
                    emails[account] = email
                    codes.remove(email)
                    StandInServer.ok(NO_DATA)
                }
            }
        }
        StandInServer.route("POST", "captcha/mobile/send") { request ->
            val body = StandInServer.bodyJson(request)
            val ticket = body.text("action_ticket")
            val mobile = body.text("mobile").ifEmpty { body.text("safe_mobile") }
            if (!captchaSolved(request)) return@route StandInServer.envelope(-3102, "captcha not solved")
            sendCode(ticket, mobile).also { if (tickets.containsKey(ticket)) codes[ticket] = codes[mobile]!! }
        }
        StandInServer.route("POST", "captcha/mobile/verify") { request ->
            val body = StandInServer.bodyJson(request)
            val ticket = body.text("action_ticket")
            when {
                !tickets.containsKey(ticket) -> StandInServer.envelope(-3201, "action ticket not found")
                codes[ticket] != body.text("captcha") -> StandInServer.envelope(-3202, "wrong code")
                else -> StandInServer.ok(NO_DATA)
            }
        }
        StandInServer.route("POST", "device/pre-grant") { request ->
            val body = StandInServer.bodyJson(request)
            val account = tickets[body.text("action_ticket")]
            if (account == null) {
                StandInServer.envelope(-3201, "action ticket not found")
            } else if (!captchaSolved(request)) {
                StandInServer.envelope(-3102, "captcha not solved")
            } else {
                val grantTicket = "grant-" + UUID.randomUUID()
                grantTickets[grantTicket] = account
                codes[grantTicket] = newCode()
                StandInServer.ok(mapOf("ticket" to grantTicket))
            }
        }
        StandInServer.route("POST", "device/grant") { request ->
            val body = StandInServer.bodyJson(request)
            val ticket = body.text("ticket")
            val account = grantTickets[ticket]
            when {
                account == null -> StandInServer.envelope(-3201, "grant ticket not found")
                codes[ticket] != body.text("code") -> StandInServer.envelope(-3202, "wrong code")
                else -> {
                    grantTickets.remove(ticket)
                    codes.remove(ticket)
                    deviceGrants.remove(account)
                    StandInServer.ok(mapOf("uid" to account, "token" to "token-" + UUID.randomUUID()))
                }
            }
        }
        StandInServer.route("POST", "device/list") { request ->
            val body = StandInServer.bodyJson(request)
            val account = body.text("account_id")
            if (account.isEmpty() || body.text("game_token").isEmpty()) {
                StandInServer.envelope(-100, "token invalid")
            } else {
                val seen = acked[account] ?: 0L
                val newer = devices[account].orEmpty().filter { it.get("id").asLong > seen }
                StandInServer.ok(mapOf("devices" to newer, "latest_id" to (newer.maxOfOrNull { it.get("id").asLong } ?: seen)))
            }
        }
        StandInServer.route("POST", "device/ack-newer") { request ->
            val body = StandInServer.bodyJson(request)
            val account = body.text("account_id")
            if (account.isEmpty()) {
                StandInServer.envelope(-3100, "account_id is required")
            } else {
                acked.merge(account, body.text("latest_id").toLongOrNull() ?: 0L, ::maxOf)
                StandInServer.ok(NO_DATA)
            }
        }
        StandInServer.route("POST", "account/reactivate") { request ->
            val account = reactivateTickets.remove(StandInServer.bodyJson(request).text("action_ticket"))
            if (account == null) {
                StandInServer.envelope(-3201, "action ticket not found")
            } else {
                StandInServer.ok(mapOf("account" to mapOf("uid" to account, "token" to "token-" + UUID.randomUUID(),
                    "email" to (emails[account] ?: ""))))
            }
        }
        StandInServer.route("POST", "account/third-party/bind") { request ->
            val body = StandInServer.bodyJson(request)
            val identity = body.text("thirdparty") + ":" + body.text("access_token")
            val account = AccountRoutes.accounts.values.firstOrNull { it.uid == body.text("account_id") }
            when {
                body.text("thirdparty").isEmpty() || body.text("access_token").isEmpty() ->
                    StandInServer.envelope(-3100, "thirdparty and access_token are required")
                account == null || account.token.isEmpty() || account.token != body.text("game_token") ->
                    StandInServer.envelope(AccountRoutes.TOKEN_INVALID, "token invalid")
                (AccountRoutes.linked.putIfAbsent(identity, account) ?: account) != account ->
                    StandInServer.envelope(-3101, "third-party account already bound")
                else -> StandInServer.ok(NO_DATA)
            }
        }
    }

    private fun sendCode(ticket: String, to: String): MockResponse = when {
        !tickets.containsKey(ticket) -> StandInServer.envelope(-3201, "action ticket not found")
        to.isEmpty() -> StandInServer.envelope(-3100, "address is required")
        else -> {
            codes[to] = newCode()
            StandInServer.ok(NO_DATA)
        }
    }

    // A risk id sent with a challenge needs the challenge and its answer back (the captcha
    // stand-in's answer: validate = md5(challenge + gt)); once solved, the id needs nothing more.
    private fun captchaSolved(request: RecordedRequest): Boolean {
        val parts = request.getHeader("x-rpc-risky").orEmpty().split(';')
            .mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
        val id = parts["id"] ?: return true
        val challenge = challenges[id] ?: return true
        val md5 = MessageDigest.getInstance("MD5").digest((challenge + CAPTCHA_GT).toByteArray()).joinToString("") { "%02x".format(it) }
        return (parts["c"] == challenge && parts["v"] == md5).also { if (it) challenges.remove(id) }
    }

    private const val CAPTCHA_GT = "stand-in-gt"

    private fun newCode() = (100000..999999).random().toString()

    private fun JsonObject.text(name: String): String {
        val e = get(name) ?: return ""
        return if (e.isJsonNull) "" else if (e.isJsonPrimitive) e.asString else e.toString()
    }
}
