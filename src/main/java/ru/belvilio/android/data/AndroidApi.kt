package ru.belvilio.android.data

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The session, its generation and authentication attempts, over the transport. The generation
 * moves on with every session change; work started under an older generation may not write.
 */
class AndroidApi(
    private val store: RecordStore,
    private val hwid: String,
    private val transport: HeaderApiTransport,
    private val onRevocationsQueued: () -> Unit,
    private val onLocalLogout: () -> Unit,
) {
    private val lock = Any()
    private var generation = 0L
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Throws ApiException(status, detail) for any non-2xx answer; an authenticated call without a
     * session is refused before anything is sent.
     */
    suspend fun request(method: String, path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        val access = if (authenticated) token() ?: throw ApiException(401) else null
        val response = transport.exchange(method, path, body, access, hwid)
        if (response.status !in 200..299) throw ApiException(response.status, response.body.optString("detail"))
        return response.body
    }

    /**
     * A 304 for the given ETag gives no body; force asks for the body whatever the ETag.
     */
    suspend fun fetchIfChanged(path: String, etag: String?, force: Boolean): Fetched {
        val headers = if (!force && etag != null) mapOf("If-None-Match" to etag) else emptyMap()
        val response = transport.exchange("GET", path, null, token() ?: throw ApiException(401), hwid, headers)
        if (response.status == 304) return Fetched(null, etag)
        if (response.status !in 200..299) throw ApiException(response.status, response.body.optString("detail"))
        return Fetched(response.body, response.etag)
    }

    fun session(): JSONObject? = store.read("session")

    fun sessionGeneration(): Long = synchronized(lock) { generation }

    fun <T> withGeneration(version: Long, block: () -> T): T = synchronized(lock) {
        if (generation != version) throw ApiException(401)
        block()
    }

    fun <T> withSession(version: Long, block: () -> T): T = withGeneration(version) {
        if (session() == null) throw ApiException(401)
        block()
    }

    fun observeSession(listener: () -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    /**
     * Starts a new attempt; an older attempt's request and result are no longer accepted.
     */
    fun beginAuthentication(): Long = synchronized(lock) {
        store.remove("telegram-login")
        nextAttempt()
    }

    /** Drops the pending request by moving on to a new attempt, which nobody holds. */
    fun cancelAuthentication() {
        beginAuthentication()
    }

    fun authenticationCurrent(attempt: Long): Boolean = synchronized(lock) { attempt == attempt() }

    fun saveTelegram(request: JSONObject, attempt: Long): Boolean = synchronized(lock) {
        if (attempt != attempt()) return false
        store.write("telegram-login", JSONObject(request.toString()).put("attempt", attempt))
        true
    }

    fun acceptSession(payload: JSONObject, attempt: Long): Boolean {
        synchronized(lock) {
            if (attempt != attempt()) return false
            require(payload.optString("access_token").isNotBlank() && payload.optJSONObject("user")?.optLong("id", 0L) != 0L) { "Invalid session" }
            store.write("session", payload)
            store.remove("telegram-login")
            nextAttempt()
            generation++
        }
        listeners.forEach { it() }
        return true
    }

    /**
     * The token goes to "pending-revocations" for the server, then local data is dropped.
     */
    fun logoutLocal() {
        synchronized(lock) {
            session()?.optString("access_token")?.takeIf(String::isNotBlank)?.let { token ->
                val tokens = store.read("pending-revocations")?.optJSONArray("tokens") ?: JSONArray()
                store.write("pending-revocations", JSONObject().put("tokens", tokens.put(token)))
            }
            store.remove("session")
            onLocalLogout()
            generation++
        }
        listeners.forEach { it() }
        onRevocationsQueued()
    }

    private fun token(): String? = session()?.optString("access_token")?.takeIf(String::isNotBlank)

    private fun attempt(): Long = store.read("auth-attempt")?.optLong("attempt") ?: 0L

    private fun nextAttempt(): Long = (attempt() + 1).also { store.write("auth-attempt", JSONObject().put("attempt", it)) }
}
