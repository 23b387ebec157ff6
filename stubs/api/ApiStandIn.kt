// Stand-in for the remote health-data HTTP API, used by the tests and the example: an in-process
// MockWebServer on localhost that issues tokens (HMAC or key), keeps end users and sessions, turns
// raw entries into processed entries (ApiTransforms.kt), delivers webhook jobs to callback URLs and
// keeps the v3 Health Connect pushes and answers the v3 queries from them (ApiV3.kt).
// Everything is computed from the requests; nothing is canned.
package com.zenledor.stubs

import com.squareup.moshi.Moshi
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** [applications]: application id (e.g. "1001") → signing key. */
class ApiStandIn(private val applications: Map<String, String>) {
    data class Received(val method: String, val path: String, val headers: Headers, val body: String)
    /** One webhook delivery: the URL, the HTTP status (null when it could not be sent) and the payload. */
    data class Delivery(val url: String, val status: Int?, val payload: String, val error: String?)
    data class Token(val applicationId: String, val applicationUserId: String)
    class EndUser(val id: String, val applicationId: String, val customerUserId: String) {
        val sessions: MutableList<String> = CopyOnWriteArrayList()
    }
    /** Thrown by handlers; answered with the error body. */
    class ApiError(val status: Int, val detail: String) : Exception(detail)
    /** One incoming call as the routes see it; [segments] are URL-decoded. */
    inner class Call(val method: String, val segments: List<String>, val headers: Headers, val bodyText: String) {
        val body: Map<String, Any?> by lazy {
            (runCatching { parseJson(bodyText.ifBlank { "{}" }) }.getOrNull() as? Map<*, *>)
                ?.entries?.associate { it.key.toString() to it.value } ?: throw ApiError(400, "Body is not a JSON object")
        }
        /** Matches "v2/end-users/{}/sessions"; a "{}" captures a segment or the rest after a prefix. */
        fun match(m: String, pattern: String): List<String>? {
            val ps = pattern.split("/")
            if (m != method || ps.size != segments.size) return null
            val caps = mutableListOf<String>()
            for ((p, s) in ps.zip(segments)) {
                if (p.endsWith("{}")) { if (!s.startsWith(p.dropLast(2))) return null; caps += s.drop(p.length - 2) }
                else if (p != s) return null
            }
            return caps
        }
        /** The token of the Authorization header, or 401. */
        fun auth(): Token = headers.values("Authorization").firstNotNullOfOrNull {
            if (it.startsWith("Bearer ")) tokens[it.removePrefix("Bearer ").trim()] else null
        } ?: throw ApiError(401, "Missing or invalid bearer token")
        fun str(key: String): String = body[key] as? String ?: throw ApiError(400, "'$key' must be a string")
    }

    private val server = MockWebServer()
    private val lock = Any()
    private val tokens = java.util.concurrent.ConcurrentHashMap<String, Token>()
    private val endUsersById = LinkedHashMap<String, EndUser>()
    private val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    private val v3 = ApiV3 { url }

    val received: MutableList<Received> = CopyOnWriteArrayList()
    val deliveries: MutableList<Delivery> = CopyOnWriteArrayList()
    @Volatile var tokensIssued = 0; private set
    @Volatile var sessionsCreated = 0; private set
    @Volatile var endUsersCreated = 0; private set
    val url: String get() = server.url("/").toString()
    /** The v3 Health Connect pushes (records and aggregations) received, in order. */
    val v3Pushes: List<Received> get() = received.filter { it.path.startsWith("v3/healthconnect/") }

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("localhost"), 0)
    }

    fun shutdown() {
        server.shutdown()
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }

    fun endUser(id: String): EndUser? = synchronized(lock) { endUsersById[id] }

    private fun handle(r: RecordedRequest): MockResponse {
        val text = r.body.readUtf8()
        val path = r.requestUrl?.encodedPath?.removePrefix("/") ?: ""
        received += Received(r.method ?: "", path, r.headers, text)
        val call = Call(r.method ?: "", r.requestUrl?.pathSegments?.filter { it.isNotEmpty() } ?: emptyList(), r.headers, text)
        return try {
            val (status, body) = route(call)
            json(status, body)
        } catch (e: ApiError) {
            json(e.status, errorBody(e.status, e.detail))
        } catch (e: Exception) {
            json(500, errorBody(500, e.toString()))
        }
    }

    /** The endpoints: one line per route. Add further API versions here. */
    private fun route(c: Call): Pair<Int, Any?> {
        c.match("POST", "auth/hmac")?.let { return 200 to issueToken(c, hmac = true) }
        c.match("POST", "auth/key")?.let { return 200 to issueToken(c, hmac = false) }
        c.match("POST", "v2/end-users/customer_user_id={}/sessions")?.let { return 200 to createSession(c, it[0]) }
        c.match("GET", "v2/end-users/{}/sessions")?.let { return 200 to mapOf("sessions" to endUserOf(c, it[0]).sessions.toList()) }
        c.match("POST", "v2/end-users/{}/data/transform")?.let { return 200 to transform(c, endUserOf(c, it[0])).first }
        c.match("POST", "v2/end-users/{}/data/notify")?.let { return 200 to notify(c, endUserOf(c, it[0])) }
        c.match("POST", "v3/healthconnect/records")?.let { return 200 to v3.pushRecords(c.auth(), c.body) }
        c.match("POST", "v3/healthconnect/aggregations")?.let { return 200 to v3.pushAggregations(c.auth(), c.body) }
        c.match("POST", "v3/queries/provider_records")?.let { return 200 to v3.providerRecords(c.auth(), c.body) }
        c.match("GET", "v3/queries/person")?.let { return 200 to v3.person(c.auth()) }
        c.match("GET", "v3/userinfo")?.let { return 200 to v3.userInfo(c.auth()) }
        c.match("GET", "v3/providers/{}/integration/init_url")?.let { return 200 to v3.integrationInitUrl(c.auth(), it[0]) }
        throw ApiError(404, "No route for ${c.method} /${c.segments.joinToString("/")}")
    }

    private fun issueToken(c: Call, hmac: Boolean): Map<String, Any?> {
        val appId = when (val id = c.body["application_id"]) {
            is Number -> id.toLong().toString()
            is String -> id
            else -> c.body["application_compat_client_id"] as? String
        } ?: throw ApiError(400, "application_id or application_compat_client_id is required")
        val userId = c.str("application_user_id")
        val signature = c.str("signature")
        val key = applications[appId] ?: throw ApiError(401, "Unknown application $appId")
        val expected = if (hmac) hmacSha256Hex(key, userId) else key
        if (signature != expected) throw ApiError(401, if (hmac) "Invalid signature" else "Invalid application key")
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) { tokens[token] = Token(appId, userId); tokensIssued++ }
        return mapOf("access_token" to token)
    }

    private fun createSession(c: Call, customerUserId: String): Map<String, Any?> {
        val app = c.auth().applicationId
        if (customerUserId.isBlank()) throw ApiError(400, "customer_user_id is empty")
        listOf("os", "os_version", "spike_sdk_version").forEach { c.str(it) }
        return synchronized(lock) {
            var user = endUsersById.values.firstOrNull { it.applicationId == app && it.customerUserId == customerUserId }
            val created = user == null
            if (user == null) {
                user = EndUser(UUID.randomUUID().toString(), app, customerUserId)
                endUsersById[user.id] = user; endUsersCreated++
            }
            val session = UUID.randomUUID().toString()
            user.sessions += session; sessionsCreated++
            mapOf("account_id" to customerUserId, "application_id" to app, "end_user_id" to user.id,
                "end_user_session_id" to session, "end_user_created" to created)
        }
    }

    private fun endUserOf(c: Call, id: String): EndUser {
        val app = c.auth().applicationId
        return endUser(id)?.takeIf { it.applicationId == app } ?: throw ApiError(404, "End user $id not found")
    }

    /** The SpikeResponse for a SpikeRequest body, and the request's data type. */
    private fun transform(c: Call, user: EndUser): Pair<Map<String, Any?>, String> {
        val type = c.str("data_type")
        if (type !in ApiTransforms.dataTypes) throw ApiError(400, "Unknown data_type '$type'")
        val entries = (c.body["entries"] as? List<*> ?: throw ApiError(400, "'entries' must be a list")).map {
            (it as? Map<*, *>)?.entries?.associate { e -> e.key.toString() to e.value } ?: throw ApiError(400, "Entries must be objects")
        }
        val processed = entries.map { ApiTransforms.process(type, it) }
        val sources = processed.groupBy { it["source"] as? String ?: ApiTransforms.SOURCE }
            .map { (name, list) -> mapOf("name" to name, "is_success" to true, "message" to "${list.size} of ${entries.size} entries") }
        return linkedMapOf("date_from" to c.body["date_from"], "date_to" to c.body["date_to"], "end_user_id" to user.id,
            "sources" to sources, "collected_at" to c.body["collected_at"], "entries" to processed) to type
    }

    /**
     * Builds the webhook job and delivers the processed payload to callback_url synchronously, before
     * answering, so the callback server has it when the client gets the job. A failed delivery is
     * recorded in [deliveries] and does not change the answer; a callback_url that is not http(s) is a 400.
     */
    private fun notify(c: Call, user: EndUser): Map<String, Any?> {
        val callback = (c.body["callback_url"] as? String)?.trim().orEmpty()
        val target = callback.toHttpUrlOrNull() ?: throw ApiError(400, "callback_url '$callback' is not an http(s) URL")
        val (payload, type) = transform(c, user)
        val text = toJson(payload)
        val notificationId = UUID.randomUUID().toString()
        deliveries += try {
            http.newCall(Request.Builder().url(target).header("x-notification-id", notificationId)
                .post(text.toRequestBody("application/json".toMediaType())).build()).execute().use { Delivery(callback, it.code, text, null) }
        } catch (e: Exception) {
            Delivery(callback, null, text, e.toString())
        }
        return linkedMapOf("accountId" to user.customerUserId, "applicationId" to user.applicationId, "endUserId" to user.id,
            "notificationId" to notificationId, "dataType" to type, "payloadSize" to text.toByteArray(Charsets.UTF_8).size.toLong(),
            "callbackUrl" to callback, "dateFrom" to c.body["date_from"], "dateTo" to c.body["date_to"], "sources" to emptyList<Any>(),
            "collectedAt" to c.body["collected_at"], "submittedAt" to c.body["submitted_at"])
    }

    private fun errorBody(status: Int, detail: String) = linkedMapOf("title" to when (status) {
        400 -> "Bad Request"; 401 -> "Unauthorized"; 404 -> "Not Found"; else -> "Internal Server Error"
    }, "detail" to detail, "status" to status, "errors" to null)

    private fun json(status: Int, body: Any?) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(toJson(body))

    companion object {
        private val adapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
        fun toJson(value: Any?): String = adapter.toJson(value)
        fun parseJson(text: String): Any? = adapter.fromJson(text)

        /** Lowercase hex HMAC-SHA256 of [text] under [key] (UTF-8 bytes), as auth/hmac expects. */
        fun hmacSha256Hex(key: String, text: String): String = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            doFinal(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }
    }
}
