// Stand-in for the app's API server, which can't be had here: a small working replacement on the
// JDK's HttpServer, bound to 127.0.0.1, holding its accounts, sessions, sign-in codes and activities
// in memory. Its mail service is a stand-in too: sign-in codes go to [ApiStandIn.outbox] instead of
// a mailbox. Written from the calls of net/CytoApi.kt only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.dralazo.cyto.core.Fix
import dev.dralazo.cyto.core.SummaryCalculator
import dev.dralazo.cyto.net.CLIENT_VERSION_HEADER
import dev.dralazo.cyto.net.FLUX_SESSION_COOKIE_NAME
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

class ApiStandIn(
    /** The lowest client version served; older ones get 426. */
    @Volatile var minimumVersion: String = "1.2.0",
    /** How long after a code is sent the same email can't ask for another. */
    @Volatile var resendWindowMillis: Long = 60_000,
    /** The stand-in's own clock. */
    @Volatile var clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {

    data class Mail(val to: String, val code: String)

    class Account(var name: String? = null, val activities: LinkedHashMap<String, JsonObject> = LinkedHashMap())

    private class Attempt(val email: String, val code: String, val expiresAt: Long)

    /** Codes "mailed" so far, oldest first. */
    val outbox: MutableList<Mail> = mutableListOf()
    val accounts = mutableMapOf<String, Account>()
    val sessions = mutableMapOf<String, String>()
    private val attempts = mutableMapOf<String, Attempt>()
    private val lastSent = mutableMapOf<String, Long>()
    private val sourceIds = mutableMapOf<String, String>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Where the stand-in answers, e.g. `http://127.0.0.1:40123`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val version = exchange.requestHeaders.getFirst(CLIENT_VERSION_HEADER)
        if (version == null || olderThan(version, minimumVersion)) return exchange.reply(426, "Please update the app.")
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path == "/api/login" -> login(exchange)
            exchange.requestMethod == "POST" && path == "/api/login-finish" -> loginFinish(exchange)
            else -> {
                val email = session(exchange)?.let(sessions::get) ?: return exchange.reply(401, "Sign in first.")
                val account = accounts.getValue(email)
                when {
                    exchange.requestMethod == "POST" && path == "/api/onboarding" -> onboarding(exchange, account)
                    exchange.requestMethod == "POST" && path == "/api/logout" -> {
                        sessions.remove(session(exchange))
                        exchange.reply(204, "")
                    }
                    exchange.requestMethod == "GET" && path == "/api/activities" -> exchange.reply(
                        200, buildJsonObject { put("activities", buildJsonArray { account.activities.values.forEach { add(it) } }) }.toString(),
                    )
                    exchange.requestMethod == "POST" && path == "/api/activities" -> upload(exchange, account)
                    exchange.requestMethod == "DELETE" && path.startsWith("/api/activities/") ->
                        if (account.activities.remove(path.removePrefix("/api/activities/")) != null) exchange.reply(204, "")
                        else exchange.reply(404, "No such activity.")
                    else -> exchange.reply(404, "Not found.")
                }
            }
        }
    }

    private fun login(exchange: HttpExchange) {
        val email = exchange.json()?.string("email") ?: return exchange.reply(400, "Malformed request.")
        if ("@" !in email) return exchange.reply(422, "Enter a valid email address.")
        val now = clock()
        val sentAt = lastSent[email.lowercase()]
        if (sentAt != null && now - sentAt < resendWindowMillis) {
            return exchange.reply(422, "A code was sent a moment ago. Wait a minute before asking again.")
        }
        val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
        val token = UUID.randomUUID().toString()
        attempts[token] = Attempt(email, code, now + 15 * 60_000)
        lastSent[email.lowercase()] = now
        outbox += Mail(email, code)
        exchange.reply(200, buildJsonObject { put("attemptToken", token) }.toString())
    }

    private fun loginFinish(exchange: HttpExchange) {
        val body = exchange.json() ?: return exchange.reply(400, "Malformed request.")
        val attempt = attempts[body.string("attemptToken")]
        if (attempt == null || attempt.email != body.string("email") || attempt.code != body.string("otp") || clock() > attempt.expiresAt) {
            return exchange.reply(401, "That code is not right, or it has expired.")
        }
        attempts.remove(body.string("attemptToken"))
        val account = accounts.getOrPut(attempt.email.lowercase()) { Account() }
        val session = UUID.randomUUID().toString()
        sessions[session] = attempt.email.lowercase()
        exchange.responseHeaders.add("Set-Cookie", "$FLUX_SESSION_COOKIE_NAME=$session; Path=/; HttpOnly")
        exchange.reply(200, buildJsonObject { put("needsName", account.name == null) }.toString())
    }

    private fun onboarding(exchange: HttpExchange, account: Account) {
        val name = exchange.json()?.string("name") ?: return exchange.reply(400, "Malformed request.")
        when {
            name.isBlank() -> exchange.reply(422, "Enter your name.")
            account.name != null -> exchange.reply(409, "You already have a name.")
            else -> {
                account.name = name.trim()
                exchange.reply(204, "")
            }
        }
    }

    private fun upload(exchange: HttpExchange, account: Account) {
        val parts = multipart(exchange) ?: return exchange.reply(400, "Expected a multipart form.")
        val envelope = parts["activity"]?.let { runCatching { Json.parseToJsonElement(String(it)).jsonObject }.getOrNull() }
        val fixes = parts["fixes"]?.let { runCatching { fixes(it) }.getOrNull() }
        val sourceId = envelope?.string("sourceActivityId")
        val type = envelope?.string("activityType")
        val startDate = envelope?.string("startDate")
        if (envelope == null || fixes == null || sourceId == null || type == null || startDate == null) {
            return exchange.reply(400, "Malformed activity.")
        }
        val metrics = SummaryCalculator.summarise(fixes)
        val id = sourceIds.getOrPut(sourceId) { "a${sourceIds.size + 1}" }
        val url = "$baseUrl/activities/$id"
        account.activities[id] = buildJsonObject {
            put("id", id)
            put("activityUrl", url)
            put("activityType", type)
            put("activityName", envelope.string("activityName"))
            put("distance", metrics.distanceMetres.toDouble())
            put("movingTime", metrics.movingSeconds)
            put("totalElevationGain", metrics.elevationGainMetres.toDouble())
            put("elapsedTime", metrics.elapsedSeconds)
            put("routePolyline", encodePolyline(fixes))
            put("recordedWith", envelope.string("recordedWith"))
            put("startDate", startDate)
            put("activityTimezone", envelope.string("activityTimezone"))
        }
        exchange.reply(200, buildJsonObject { put("id", id); put("activityUrl", url) }.toString())
    }

    /** Reads the gzipped tab-separated ledger that RawRecord writes. */
    private fun fixes(gzipped: ByteArray): List<Fix> {
        val lines = GZIPInputStream(ByteArrayInputStream(gzipped)).readBytes().decodeToString().trimEnd('\n').split('\n')
        val columns = lines.first().split('\t')
        return lines.drop(1).map { line ->
            val row = columns.zip(line.split('\t')).toMap()
            Fix(
                epochMillis = row.getValue("epochMillis").toLong(),
                latitude = row.getValue("latitude").toDouble(),
                longitude = row.getValue("longitude").toDouble(),
                altitudeMetres = row["altitudeMetres"]?.toDoubleOrNull(),
                speedMetresPerSecond = row["speedMetresPerSecond"]?.toDoubleOrNull(),
                pressureHpa = row["pressureHpa"]?.toDoubleOrNull(),
                startsSegment = row["startsSegment"] == "1",
                accuracyMetres = row["accuracyMetres"]?.toDoubleOrNull(),
            )
        }
    }

    private fun session(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$FLUX_SESSION_COOKIE_NAME=") }?.substringAfter('=')

    /** The parts of a multipart/form-data body by name, or null if it isn't one. */
    private fun multipart(exchange: HttpExchange): Map<String, ByteArray>? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() } ?: return null
        val body = exchange.requestBody.readBytes()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).dropLast(1).associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun HttpExchange.json(): JsonObject? =
        runCatching { Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        if (status != 204) responseBody.use { it.write(bytes) }
    }

    companion object {
        private fun olderThan(version: String, minimum: String): Boolean {
            val a = version.split('.').map { it.toIntOrNull() ?: 0 }
            val b = minimum.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x < y
            }
            return false
        }

        /** Google's encoded polyline format at five decimals, the one RoutePolyline.decode reads. */
        fun encodePolyline(fixes: List<Fix>): String = buildString {
            var lastLat = 0L
            var lastLng = 0L
            fixes.forEach { fix ->
                val lat = (fix.latitude * 1e5).roundToLong()
                val lng = (fix.longitude * 1e5).roundToLong()
                for (delta in listOf(lat - lastLat, lng - lastLng)) {
                    var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
                    while (value >= 0x20) {
                        append(((0x20 or (value and 0x1f).toInt()) + 63).toChar())
                        value = value shr 5
                    }
                    append((value.toInt() + 63).toChar())
                }
                lastLat = lat
                lastLng = lng
            }
        }
    }
}
