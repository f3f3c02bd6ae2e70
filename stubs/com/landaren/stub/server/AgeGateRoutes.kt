// Stand-in for the account servers' age gate: legacy and passport ticket paths, and sign-ins and orders it stops.
package com.landaren.stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Paths (relative to the stand-in's base URL, which the settings' "accountApi" and "passportApi" name):
 * - GET age-gate/ticket?payload=…: the ticket of that payload, made on first sight with status 1
 *   (birthday required) unless [presetStatus] names another; an empty payload gives -4209.
 * - POST age-gate/ticket/update `{ticket_id, birthday?, parent_email?}`: a birthday (UTC seconds)
 *   moves a status-1 ticket to 3 (parent required) when under [ageLimit], else to 2 (allowed);
 *   a parent email moves a status-3 ticket to 4 (parent pending) and starts the cool-down.
 * - POST age-gate/ticket/resend-email `{ticket_id}`: sends the parent mail again once the
 *   cool-down is over, else -4203.
 * - POST age-gate/ticket/parent-consent `{ticket_id}`: asks the parent for consent (restricted
 *   payment), with the same cool-down.
 * - POST account/ma-verifier/ageGate/loadTicket (the payload as the body), updateTicket and
 *   resendEmail: the passport's same three calls, on the same tickets; an answer about a minor's
 *   ticket (status 3 or 4) carries `x-rpc-lrsag: 1`.
 * - Sign-ins, while [signInPayload] is set and its ticket is not allowed (status 2): a legacy
 *   password or token login (account/login, account/verify and their v2) that succeeds carries
 *   the headers X-Rpc-Age_gate_payload and X-Rpc-Age_gate_time; a passport appLoginByPassword or
 *   verifySToken answers -4206 (need age verify) with those headers unless it sends the allowed
 *   ticket as x-rpc-age_gate_ticket.
 * - Sign-ins, while [signInsUnavailable]: a legacy or passport sign-in above that succeeds answers
 *   [MA_PENDING] (legacy) or [AGE_VERIFY_BAN] (passport) instead: the age gate is unavailable.
 * - Orders, while [paymentPayload] is set and its ticket is not allowed (status 2): order/create
 *   and order/create/v2 answer [paymentCode] (148 parent consent needed, 149 restricted) with the
 *   header X-Rpc-Age_gate_payload.
 * Statuses: 1 birthday required, 2 allowed, 3 parent required, 4 parent pending, 10 registration
 * not allowed, 11 registration with a parent email.
 */
object AgeGateRoutes {
    const val INVALID_PARAMS = -3001
    const val BIRTHDAY_ALREADY_SET = -4201
    const val CHANGE_PARENT_EMAIL_NOT_ALLOWED = -4202
    const val RESEND_TOO_MANY = -4203
    const val INVALID_EMAIL = -4205
    const val INVALID_PAYLOAD = -4209
    const val NEED_AGE_VERIFY = -4206
    const val AGE_VERIFY_BAN = -4207
    const val MA_PENDING = -701

    /** Players younger than this (in whole years) need a parent. */
    @Volatile
    var ageLimit = 13

    /** Seconds between two mails to the parent. */
    @Volatile
    var coolDownSeconds = 60

    /** Clock in milliseconds; tests may move it. */
    @Volatile
    var clock: () -> Long = System::currentTimeMillis

    /** Status a payload's ticket starts with when it is first loaded (default 1). */
    val presetStatus = ConcurrentHashMap<String, Int>()

    /** A ticket: its status, the parent email as shown back, and when the last parent mail went. */
    class Ticket(val id: String, @Volatile var status: Int) {
        @Volatile
        var parentEmail = ""

        @Volatile
        var lastMailAt = 0L
    }

    /** The age-gate payload that sign-ins are stopped with; null: sign-ins pass without the age gate. */
    @Volatile
    var signInPayload: String? = null

    /** The age gate is unavailable: sign-ins that succeed answer [MA_PENDING] or [AGE_VERIFY_BAN] instead. */
    @Volatile
    var signInsUnavailable = false

    /** The age-gate payload that orders are stopped with; null: orders pass without the age gate. */
    @Volatile
    var paymentPayload: String? = null

    /** The retcode of a stopped order: 148 (parent consent needed) or 149 (restricted). */
    @Volatile
    var paymentCode = 148

    val tickets = ConcurrentHashMap<String, Ticket>()
    private val ticketOfPayload = ConcurrentHashMap<String, String>()
    private val nextId = AtomicInteger(1)
    private val emailPattern = Regex("^[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,16}$")

    fun install() {
        StandInServer.route("GET", "age-gate/ticket") { request ->
            loadTicket(request.requestUrl?.queryParameter("payload").orEmpty())
        }
        StandInServer.route("POST", "age-gate/ticket/update") { updateTicket(StandInServer.bodyJson(it)) }
        StandInServer.route("POST", "age-gate/ticket/resend-email") { request ->
            mailParent(StandInServer.bodyJson(request), 4)
        }
        StandInServer.route("POST", VERIFIER + "loadTicket") { request ->
            val text = request.body.clone().readUtf8().trim()
            // The payload goes as the raw body; a JSON converter sends it as a JSON string.
            minorFlag(loadTicket(if (text.startsWith('"')) JsonParser.parseString(text).asString else text))
        }
        StandInServer.route("POST", VERIFIER + "updateTicket") { minorFlag(updateTicket(StandInServer.bodyJson(it))) }
        StandInServer.route("POST", VERIFIER + "resendEmail") { minorFlag(mailParent(StandInServer.bodyJson(it), 4)) }
        StandInServer.pass("age-gate sign-in") { request, answer -> gateSignIn(request, answer) }
        StandInServer.pass("age-gate order") { request, answer -> gateOrder(request, answer) }
        StandInServer.route("POST", "age-gate/ticket/parent-consent") { request ->
            mailParent(StandInServer.bodyJson(request), 3, 4, 11)
        }
    }

    private fun loadTicket(payload: String): MockResponse {
        if (payload.isEmpty()) return StandInServer.envelope(INVALID_PAYLOAD, "invalid payload")
        return StandInServer.ok(toJson(ticketOf(payload)))
    }

    private fun ticketOf(payload: String): Ticket = tickets.getValue(ticketOfPayload.computeIfAbsent(payload) {
        val made = Ticket("ticket-" + nextId.getAndIncrement(), presetStatus[payload] ?: 1)
        tickets[made.id] = made
        made.id
    })

    private fun updateTicket(body: JsonObject): MockResponse {
        val ticket = tickets[body.str("ticket_id")] ?: return StandInServer.envelope(INVALID_PARAMS, "invalid ticket")
        val birthday = body.str("birthday")
        val parentEmail = body.str("parent_email")
        return when {
            birthday.isNotEmpty() -> updateBirthday(ticket, birthday)
            parentEmail.isNotEmpty() -> updateParentEmail(ticket, parentEmail)
            else -> StandInServer.envelope(INVALID_PARAMS, "birthday or parent email required")
        }
    }

    // The passport server marks the answers about a minor's ticket (parent required or pending)
    // with the log-retention flag.
    private fun minorFlag(answer: MockResponse): MockResponse {
        val data = answer.getBody()?.clone()?.readUtf8()?.let { JsonParser.parseString(it).asJsonObject.get("data") }
        val status = data?.takeIf { it.isJsonObject }?.asJsonObject?.get("status")?.asInt
        return if (status == 3 || status == 4) answer.setHeader("x-rpc-lrsag", "1") else answer
    }

    private fun gateSignIn(request: RecordedRequest, answer: MockResponse): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty().trimStart('/')
        if (path !in LEGACY_SIGN_INS && path !in PASSPORT_SIGN_INS) return answer
        if (signInsUnavailable && retcode(answer) == 0) {
            return StandInServer.envelope(if (path in LEGACY_SIGN_INS) MA_PENDING else AGE_VERIFY_BAN, "age gate unavailable")
        }
        val payload = signInPayload ?: return answer
        if (ticketOf(payload).status == 2) return answer
        val time = (clock() / 1000).toString()
        if (path in PASSPORT_SIGN_INS) {
            val sent = tickets[request.getHeader("x-rpc-age_gate_ticket").orEmpty()]
            if (sent != null && sent.status == 2) return answer
            return StandInServer.envelope(NEED_AGE_VERIFY, "need age verify")
                .setHeader("x-rpc-age_gate_payload", payload).setHeader("x-rpc-age_gate_time", time)
        }
        if (retcode(answer) != 0) return answer
        return answer.setHeader("X-Rpc-Age_gate_payload", payload).setHeader("X-Rpc-Age_gate_time", time)
    }

    private fun retcode(answer: MockResponse): Int? = answer.getBody()?.clone()?.readUtf8()
        ?.let { runCatching { JsonParser.parseString(it).asJsonObject.get("retcode")?.asInt }.getOrNull() }

    private fun gateOrder(request: RecordedRequest, answer: MockResponse): MockResponse {
        val payload = paymentPayload ?: return answer
        if (request.requestUrl?.encodedPath.orEmpty().trimStart('/') !in ORDERS) return answer
        if (ticketOf(payload).status == 2) return answer
        return StandInServer.envelope(paymentCode, "age gate").setHeader("X-Rpc-Age_gate_payload", payload)
    }

    private fun updateBirthday(ticket: Ticket, birthday: String): MockResponse {
        if (ticket.status != 1) return StandInServer.envelope(BIRTHDAY_ALREADY_SET, "birthday already set")
        val seconds = birthday.toLongOrNull() ?: return StandInServer.envelope(INVALID_PARAMS, "invalid birthday")
        ticket.status = if (age(seconds) < ageLimit) 3 else 2
        return StandInServer.ok(toJson(ticket))
    }

    // The SDK encrypts the email; text with an "@" is plain and must look like an email.
    private fun updateParentEmail(ticket: Ticket, email: String): MockResponse {
        if (ticket.status != 3) return StandInServer.envelope(CHANGE_PARENT_EMAIL_NOT_ALLOWED, "parent email cannot change")
        if (email.contains('@') && !emailPattern.matches(email)) return StandInServer.envelope(INVALID_EMAIL, "invalid email")
        ticket.parentEmail = if (email.contains('@')) mask(email) else "******"
        ticket.status = 4
        ticket.lastMailAt = clock()
        return StandInServer.ok(toJson(ticket))
    }

    private fun mailParent(body: JsonObject, vararg allowed: Int): MockResponse {
        val ticket = tickets[body.str("ticket_id")]
            ?: return StandInServer.envelope(INVALID_PARAMS, "invalid ticket")
        if (ticket.status !in allowed) return StandInServer.envelope(INVALID_PARAMS, "no parent mail for this ticket")
        if (coolDownLeft(ticket) > 0) return StandInServer.envelope(RESEND_TOO_MANY, "too many mails, try later", toJson(ticket))
        ticket.lastMailAt = clock()
        return StandInServer.ok(toJson(ticket))
    }

    private fun coolDownLeft(ticket: Ticket): Int {
        if (ticket.lastMailAt == 0L) return 0
        val passed = ((clock() - ticket.lastMailAt) / 1000).toInt()
        return (coolDownSeconds - passed).coerceAtLeast(0)
    }

    // Whole years from the birthday (UTC seconds) to now.
    private fun age(birthdaySeconds: Long): Int {
        val utc = TimeZone.getTimeZone("UTC")
        val born = Calendar.getInstance(utc).apply { timeInMillis = birthdaySeconds * 1000 }
        val now = Calendar.getInstance(utc).apply { timeInMillis = clock() }
        var years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
        if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) years--
        return years
    }

    private fun mask(email: String): String = email.first() + "***" + email.substring(email.indexOf('@'))

    private fun toJson(ticket: Ticket) = JsonObject().apply {
        addProperty("ticket_id", ticket.id)
        addProperty("status", ticket.status)
        addProperty("parent_email", ticket.parentEmail)
        addProperty("email_cooldown", coolDownLeft(ticket))
        addProperty("parent_email_un_editable", (ticket.status == 4).toString())
        addProperty("parent_email_uneditable", (ticket.status == 4).toString())
    }

    private const val VERIFIER = "account/ma-verifier/ageGate/"
    private val PASSPORT_SIGN_INS = setOf("account/ma-passport/api/appLoginByPassword", "account/ma-passport/token/verifySToken")
    private val LEGACY_SIGN_INS = setOf("account/login", "account/login/v2", "account/verify", "account/verify/v2")
    private val ORDERS = setOf("order/create", "order/create/v2")

    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}
