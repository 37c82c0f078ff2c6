package dev.dralazo.cyto.net

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Client for the server's REST API. */
class CytoApi(private val client: OkHttpClient, val baseUrl: String) {

    /** Asks the server to send a sign-in code. Returns the attempt token that must come
     * back with the code. */
    suspend fun requestCode(email: String): ApiOutcome<String> {
        val body = buildJsonObject { put("email", email) }.toString()
        // The response must contain `attemptToken`, or parsing throws.
        return postJson("/api/login", body) { payload ->
            (Json.parseToJsonElement(payload) as JsonObject)
                .getValue("attemptToken").jsonPrimitive.content
        }
    }

    /** Ends the server session. */
    suspend fun logout(): ApiOutcome<Unit> = postJson("/api/logout", json = "{}") { }

    /** Submits the emailed code together with the attempt token. */
    suspend fun submitCode(email: String, otp: String, attemptToken: String): ApiOutcome<SignInOutcome> {
        val body = buildJsonObject {
            put("email", email)
            put("otp", otp)
            put("rememberMe", true)
            put("attemptToken", attemptToken)
        }.toString()
        // A missing or non-boolean `needsName` counts as false, giving `Ready`.
        return postJson("/api/login-finish", body) {
            (Json.parseToJsonElement(it) as JsonObject)["needsName"]
                .let { n -> (n as? JsonPrimitive)?.booleanOrNull ?: false }
                .let { needsName -> if (needsName) SignInOutcome.NeedsName else SignInOutcome.Ready }
        }
    }

    /** Completes onboarding with the athlete's name. */
    suspend fun submitName(name: String): ApiOutcome<Unit> {
        val body = buildJsonObject { put("name", name) }.toString()
        val outcome = postJson("/api/onboarding", body) { }
        // A 409 is treated as success: the onboarding has already been completed.
        return if (outcome is ApiOutcome.Rejected && outcome.status == 409) {
            ApiOutcome.Success(Unit)
        } else {
            outcome
        }
    }

    /** The athlete's uploads as the server lists them. Rows without a usable start date
     * are skipped. */
    suspend fun activities(): ApiOutcome<List<RemoteActivity>> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$baseUrl/api/activities").get().build()
        execute(request) { payload ->
            val root = Json.parseToJsonElement(payload) as JsonObject
            ((root["activities"] as? JsonArray) ?: JsonArray(emptyList()))
                .mapNotNull { el -> remoteActivity(el as JsonObject) }
        }
    }

    private fun remoteActivity(row: JsonObject): RemoteActivity? {
        // A start date that is missing or doesn't parse can't place the session, so the row is skipped.
        val startMs = (row["startDate"] as? JsonPrimitive)?.contentOrNull
            ?.let { s -> runCatching { Instant.parse(s).toEpochMilli() }.getOrNull() }
            ?: return null
        // `id`, `activityUrl` and `activityType` are required, and `getValue` throws if any is
        // absent. The other fields fall back to null.
        return RemoteActivity(
            id = row.getValue("id").jsonPrimitive.content,
            activityUrl = row.getValue("activityUrl").jsonPrimitive.content,
            activityType = row.getValue("activityType").jsonPrimitive.content,
            activityName = (row["activityName"] as? JsonPrimitive)?.contentOrNull,
            distanceMetres = (row["distance"] as? JsonPrimitive)?.doubleOrNull,
            movingSeconds = (row["movingTime"] as? JsonPrimitive)?.intOrNull,
            elevationGainMetres = (row["totalElevationGain"] as? JsonPrimitive)?.doubleOrNull,
            elapsedSeconds = (row["elapsedTime"] as? JsonPrimitive)?.intOrNull,
            routePolyline = (row["routePolyline"] as? JsonPrimitive)?.contentOrNull,
            recordedWith = (row["recordedWith"] as? JsonPrimitive)?.contentOrNull,
            startedAtEpochMillis = startMs,
            timezoneId = (row["activityTimezone"] as? JsonPrimitive)?.contentOrNull ?: "",
        )
    }

    /** Deletes one upload. Any 2xx response is a `Success`. */
    suspend fun deleteActivity(id: String): ApiOutcome<Unit> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$baseUrl/api/activities/$id").delete().build()
        execute(request) { }   // the response body is not needed
    }

    /** Uploads an activity envelope together with its gzipped fixes as a multipart form. */
    suspend fun upload(envelopeJson: String, gzippedRecord: ByteArray): ApiOutcome<UploadResult> =
        withContext(Dispatchers.IO) {
            // The server reads the envelope from the `activity` part and the compressed fixes from
            // the `fixes` part.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("activity", null, envelopeJson.toRequestBody(JSON))
                .addFormDataPart("fixes", "fixes.tsv.gz", gzippedRecord.toRequestBody(GZIP))
                .build()
            val request = Request.Builder().url("$baseUrl/api/activities").post(body).build()

            execute(request) { payload ->
                val root = Json.parseToJsonElement(payload) as JsonObject
                UploadResult(
                    id = root.getValue("id").jsonPrimitive.content,
                    activityUrl = root.getValue("activityUrl").jsonPrimitive.content,
                )
            }
        }

    /** Shared JSON-POST plumbing. */
    private suspend fun <T> postJson(
        path: String,
        json: String,
        parse: (String) -> T,
    ): ApiOutcome<T> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .post(json.toRequestBody(JSON))
            .build()
        execute(request, parse)
    }

    /** Runs the call and maps the response to an outcome. Network failures surface as
     * IOException and become a `Transient` without a status code. */
    internal fun <T> execute(request: Request, parse: (String) -> T): ApiOutcome<T> = try {
        // Blocks the calling thread, so every caller runs this on Dispatchers.IO. `use` closes the
        // response on every branch, and because the body is read inside the try, an IOException
        // while reading it also becomes a `Transient`.
        client.newCall(request).execute().use { response ->
            when {
                // Exceptions thrown by `parse`, such as a missing key or a non-object root, are
                // not IOExceptions and reach the caller instead of becoming an outcome.
                response.isSuccessful -> ApiOutcome.Success(parse(response.body.string()))
                response.code == 401 -> ApiOutcome.Unauthorized
                // Latch the update gate and report that the app needs updating.
                response.code == 426 -> {
                    UpdateGate.refuse(); ApiOutcome.UpdateRequired
                }
                // Other 4xx are rejections with an optional short message; anything else is transient.
                response.code in 400..499 ->
                    ApiOutcome.Rejected(response.code, readableMessage(response.body.string()))
                else -> ApiOutcome.Transient(response.code)
            }
        }
    } catch (e: IOException) {
        ApiOutcome.Transient(status = null)
    }

    /** The trimmed response body, if it is non-empty and at most 200 characters long. */
    private fun readableMessage(body: String): String? {
        val text = body.trim()
        // For example, "  Bad input \n" becomes "Bad input", while a blank body or one longer than
        // 200 characters after trimming gives null.
        return text.takeIf { it.isNotEmpty() && it.length <= 200 }
    }

    companion object {
        val JSON = "application/json".toMediaType()
        val GZIP = "application/gzip".toMediaType()
    }
}
