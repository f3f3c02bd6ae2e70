// Stand-in for the account server's legacy age-gate ticket paths (login and payment age gate).
package com.landaren.stub.server

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Paths (relative to the settings' "accountApi" URL, which is the stand-in's base URL):
 * - GET age-gate/ticket?payload=…: the ticket of that payload, made on first sight with status 1
 *   (birthday required) unless [presetStatus] names another; an empty payload gives -4209.
 * - POST age-gate/ticket/update `{ticket_id, birthday?, parent_email?}`: a birthday (UTC seconds)
 *   moves a status-1 ticket to 3 (parent required) when under [ageLimit], else to 2 (allowed);
 *   a parent email moves a status-3 ticket to 4 (parent pending) and starts the cool-down.
 * - POST age-gate/ticket/resend-email `{ticket_id}`: sends the parent mail again once the
 *   cool-down is over, else -4203.
 * - POST age-gate/ticket/parent-consent `{ticket_id}`: asks the parent for consent (restricted
 *   payment), with the same cool-down.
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

    val tickets = ConcurrentHashMap<String, Ticket>()
    private val ticketOfPayload = ConcurrentHashMap<String, String>()
    private val nextId = AtomicInteger(1)
    private val emailPattern = Regex("^[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,16}$")

    fun install() {
        StandInServer.route("GET", "age-gate/ticket") { request ->
            val payload = request.requestUrl?.queryParameter("payload").orEmpty()
            if (payload.isEmpty()) return@route StandInServer.envelope(INVALID_PAYLOAD, "invalid payload")
            val id = ticketOfPayload.computeIfAbsent(payload) {
                val made = Ticket("ticket-" + nextId.getAndIncrement(), presetStatus[payload] ?: 1)
                tickets[made.id] = made
                made.id
            }
            StandInServer.ok(toJson(tickets.getValue(id)))
        }
        StandInServer.route("POST", "age-gate/ticket/update") { request ->
            val body = StandInServer.bodyJson(request)
            val ticket = tickets[body.str("ticket_id")]
                ?: return@route StandInServer.envelope(INVALID_PARAMS, "invalid ticket")
            val birthday = body.str("birthday")
            val parentEmail = body.str("parent_email")
            when {
                birthday.isNotEmpty() -> updateBirthday(ticket, birthday)
                parentEmail.isNotEmpty() -> updateParentEmail(ticket, parentEmail)
                else -> StandInServer.envelope(INVALID_PARAMS, "birthday or parent email required")
            }
        }
        StandInServer.route("POST", "age-gate/ticket/resend-email") { request ->
            mailParent(StandInServer.bodyJson(request), 4)
        }
        StandInServer.route("POST", "age-gate/ticket/parent-consent") { request ->
            mailParent(StandInServer.bodyJson(request), 3, 4, 11)
        }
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
    }

    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}
