/*
 * Runs CytoApi against an HttpServer inside the process on a loopback port, and checks how each
 * HTTP status and body becomes an ApiOutcome. It also checks how activity JSON is filtered, that
 * the app's own client sends its version header, and which cookies PersistentCookieJar keeps and
 * persists. The handler reads the status and body fields when a request arrives, so a test must
 * set them before each call; answer() sets them and then calls logout. The UpdateGate check only
 * holds because the 426 call comes after the first assertion on it.
 */
package dev.dralazo.cyto

import com.sun.net.httpserver.HttpServer
import dev.dralazo.cyto.net.ApiOutcome
import dev.dralazo.cyto.net.CytoApi
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.net.PersistentCookieJar
import dev.dralazo.cyto.net.UpdateGate
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CytoApi's reading of answers, and the cookie jar; its own JVM, as a 426 latches UpdateGate. */
@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    private var status = 200
    private var body = ""
    private var clientVersion: String? = null
    /**
     * Port 0 lets the OS pick a free port; the real port is read back from server.address to build
     * the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            clientVersion = exchange.requestHeaders.getFirst("x-cyto-client-version")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, which a 204 needs; any other reply
            // sends its exact byte count.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }
    private val api = CytoApi(OkHttpClient(), "http://127.0.0.1:${server.address.port}")

    @After fun stop() = server.stop(0)

    /**
     * logout carries no payload, so its outcome shows only how the status and body were mapped.
     */
    private fun answer(status: Int, body: String = ""): ApiOutcome<Unit> {
        this.status = status
        this.body = body
        return runBlocking { api.logout() }
    }

    @Test
    fun answersMapToOutcomes() {
        assertEquals(ApiOutcome.Success(Unit), answer(204))
        assertEquals(ApiOutcome.Unauthorized, answer(401, "who?"))
        // The message is trimmed, so the surrounding spaces and newline are dropped.
        assertEquals(ApiOutcome.Rejected(422, "Bad input"), answer(422, "  Bad input \n"))
        // A body of 201 characters gives a null message, while the next line keeps a body of
        // exactly 200.
        assertEquals(ApiOutcome.Rejected(400, null), answer(400, "x".repeat(201)))
        assertEquals(ApiOutcome.Rejected(404, "x".repeat(200)), answer(404, "x".repeat(200)))
        assertEquals(ApiOutcome.Transient(503), answer(503, "later"))
        // Asserted before the 426 so the latch is seen to flip at that call and not earlier.
        assertFalse(UpdateGate.updateRequired.value)
        assertEquals(ApiOutcome.UpdateRequired, answer(426))
        assertTrue(UpdateGate.updateRequired.value)
        // Onboarding already done counts as done.
        status = 409
        assertEquals(ApiOutcome.Success(Unit), runBlocking { api.submitName("Ana") })
        // ServerSocket(0) reserves a free port and closes it at once, so nothing listens there;
        // the refused connection maps to Transient with no status.
        val closed = CytoApi(OkHttpClient(), "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        assertEquals(ApiOutcome.Transient(null), runBlocking { closed.logout() })
    }

    @Test
    fun activitiesWithoutUsableStartDateAreSkipped() {
        status = 200
        // Only a1 has a startDate that parses; a2's cannot be read and a3 has none, so both are
        // dropped from the result.
        body = """{"activities": [
            {"id": "a1", "activityUrl": "u1", "activityType": "Run", "startDate": "2026-03-15T07:00:00Z", "distance": 5000.5, "movingTime": 1500},
            {"id": "a2", "activityUrl": "u2", "activityType": "Ride", "startDate": "yesterday"},
            {"id": "a3", "activityUrl": "u3", "activityType": "Walk"}
        ]}"""
        val activities = (runBlocking { api.activities() } as ApiOutcome.Success).value
        assertEquals(listOf("a1"), activities.map { it.id })
        assertEquals(5000.5, activities.single().distanceMetres!!, 0.0)
        assertEquals(1500, activities.single().movingSeconds)
        // The a1 start instant in epoch milliseconds; the trailing Z marks it as UTC.
        assertEquals(1_773_558_000_000L, activities.single().startedAtEpochMillis)
        // No timezone in the JSON yields an empty id, not null.
        assertEquals("", activities.single().timezoneId)
    }

    @Test
    fun appClientSendsItsVersionAndJarKeepsOnlyTheSession() {
        // Network.api uses apiBaseUrl, so it is pointed at this server before the first call
        // through it.
        Network.apiBaseUrl = "http://127.0.0.1:${server.address.port}"
        // This sets the 204 reply; its own call goes through the plain client, and the call below
        // then overwrites clientVersion.
        answer(204)
        runBlocking { Network.api(AppFixture.context).logout() }
        // The version the app's client sends in x-cyto-client-version.
        assertEquals("1.2.0", clientVersion)

        val url = "http://127.0.0.1/api/login-finish".toHttpUrl()
        val jar = PersistentCookieJar(AppFixture.context)
        // A cookie other than the session cookie does not count as a session.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "tracking=1")!!))
        assertFalse(jar.hasSession())
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "tracking=1")!!, Cookie.parse(url, "dralazo_flux_session=s1; Path=/")!!))
        // A fresh jar on the same context loads what the first one saved, so saving persists; only
        // the session cookie survives, and its Path attribute is not part of the name=value pair.
        assertEquals(listOf("dralazo_flux_session=s1"), PersistentCookieJar(AppFixture.context).loadForRequest(url).map { "${it.name}=${it.value}" })
        jar.clear()
        assertFalse(jar.hasSession())
    }
}
