// Stand-in for the PrimeVPN account/subscription API server (the app's apiBase, by default
// https://service.example/api/android/v1) and for the health probe target /generate_204.
// Listens on 127.0.0.1 only; all state is held in memory, starts from seed.json and goes back to it
// on reset(). Telegram approval and card/SBP payment happen only through the control calls.
package ru.belvilio.android.stubs

import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every app request and every control call is serialized on the instance, since handle and the
 * public methods are synchronized. handle logs the request, answers the probe with 204, and passes
 * the rest to route as a "METHOD relative-path" key; anything unmatched gives 404. A thrown Fail
 * becomes its status with a JSON "detail", and malformed JSON becomes 400. The bearer token is
 * resolved lazily, so only the routes from GET account onward need a session. Orders from checkout
 * or a device purchase change subscriptions only when pay runs, through markPaid or pay-balance.
 */
class StubApiServer : AutoCloseable {
    private class Fail(val status: Int, val detail: String) : RuntimeException(detail)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private var state = JSONObject()
    private var ids = 1000L
    private val sessions = mutableMapOf<String, Long>()
    private val revoked = mutableSetOf<String>()
    private val telegram = mutableMapOf<String, JSONObject>()
    private val orders = mutableMapOf<String, JSONObject>()
    private val seen = mutableListOf<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}$BASE"
    val probeUrl: String get() = "http://127.0.0.1:${server.port}/generate_204"

    /** Starts on a random free port of 127.0.0.1 with the seed state. */
    fun start() {
        reset()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    override fun close() = server.shutdown()

    /** Seed data back; sessions, revocations, Telegram requests, orders and the request log dropped. */
    @Synchronized
    fun reset() {
        // stubs/host is a test source root, not a resource root: the seed is read from the project dir.
        state = JSONObject(File(System.getProperty("stubs.seed", "stubs/host/ru/belvilio/android/stubs/seed.json")).readText())
        ids = 1000L
        listOf(sessions, telegram, orders).forEach { it.clear() }
        listOf(revoked, seen).forEach { it.clear() }
    }

    /** The stand-in bot: the user confirms the login request. */
    @Synchronized
    fun approveTelegram(requestId: String, username: String) {
        val request = requireNotNull(telegram[requestId]) { "Unknown request $requestId" }
        request.put("user_id", users().first { it.getString("username") == username }.getLong("id"))
    }

    /** The stand-in billing: the payment of a card/SBP order arrived. */
    @Synchronized
    fun markPaid(orderKey: String) {
        val order = requireNotNull(orders[orderKey]) { "Unknown order $orderKey" }
        if (order.getString("payment_status") != "paid") pay(order)
    }

    /** The stand-in billing: the payment of a card/SBP order was declined. */
    @Synchronized
    fun declinePayment(orderKey: String) {
        requireNotNull(orders[orderKey]) { "Unknown order $orderKey" }.put("status", "failed").put("payment_status", "failed")
    }

    /** No release is published any more. */
    @Synchronized
    fun withdrawRelease() {
        state.remove("release")
    }

    @Synchronized
    fun revokedTokens(): Set<String> = revoked.toSet()

    /** "METHOD path" of every request seen, the path relative to the base. */
    @Synchronized
    fun requests(): List<String> = seen.toList()

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val method = request.method ?: "GET"
        val path = request.requestUrl?.encodedPath ?: "/"
        seen += "$method ${path.removePrefix(BASE)}"
        if (method == "GET" && path == "/generate_204") return MockResponse().setResponseCode(204)
        return try {
            if (!path.startsWith("$BASE/")) throw Fail(404, "Not found")
            val text = request.body.readUtf8()
            route("$method ${path.removePrefix("$BASE/")}", if (text.isBlank()) JSONObject() else JSONObject(text), request)
        } catch (fail: Fail) {
            json(fail.status, JSONObject().put("detail", fail.detail))
        } catch (bad: JSONException) {
            json(400, JSONObject().put("detail", "Invalid request"))
        }
    }

    private fun route(key: String, body: JSONObject, request: RecordedRequest): MockResponse {
        fun match(pattern: String) = Regex(pattern).matchEntire(key)?.groupValues?.drop(1)
        val caller by lazy {
            val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
            sessions[token] ?: throw Fail(401, "Not authenticated")
        }
        if (key == "POST auth/password") {
            val found = users().firstOrNull {
                it.getString("username") == body.getString("identifier") && it.getString("password") == body.getString("password")
            } ?: throw Fail(400, "Invalid credentials")
            return json(200, login(found.getLong("id")))
        }
        if (key == "POST auth/telegram/requests") return json(200, telegramRequest(body))
        if (key == "POST auth/telegram/exchange") return json(200, exchange(body))
        if (key == "POST auth/logout") {
            val token = body.getString("access_token").ifBlank { throw Fail(400, "Missing access_token") }
            if (sessions.remove(token) != null) revoked += token
            return json(200, JSONObject().put("revoked", true))
        }
        match("GET updates/latest/([^/]+)")?.let { (abi) ->
            val release = state.optJSONObject("release")?.let { JSONObject(it.toString()) }
                ?: return json(200, JSONObject().put("release", JSONObject.NULL))
            val abis = release.remove("abis") as JSONArray
            val found = (0 until abis.length()).any { abis.getString(it) == abi }
            return json(200, JSONObject().put("release", if (found) release.put("abi", abi) else JSONObject.NULL))
        }
        if (key == "GET account") return json(200, account(caller))
        match("GET subscriptions/(\\d+)/bundle")?.let { (id) -> return bundle(subscription(caller, id.toLong()), request) }
        match("POST subscriptions/(\\d+)/devices/(\\d+)/(unlink|block)")?.let { (id, deviceId, action) ->
            val devices = subscription(caller, id.toLong()).getJSONArray("devices")
            val index = (0 until devices.length()).firstOrNull { devices.getJSONObject(it).getLong("id") == deviceId.toLong() }
                ?: throw Fail(400, "Device not found")
            if (action == "unlink") devices.remove(index) else devices.getJSONObject(index).put("is_blocked", true)
            return json(200, JSONObject().put("ok", true))
        }
        match("POST subscriptions/(\\d+)/devices/purchase")?.let { (id) ->
            subscription(caller, id.toLong())
            val added = body.getInt("added_devices")
            val method = body.getString("payment_method")
            if (added < 1 || method !in setOf("sbp", "card_ru")) throw Fail(400, "Invalid purchase")
            val amount = BigDecimal(state.getString("device_slot_price_rub")).multiply(BigDecimal(added)).toPlainString()
            return json(200, order(caller, amount, method, JSONObject().put("subscription_id", id.toLong()).put("added_devices", added)))
        }
        if (key == "POST checkout") return json(200, checkout(caller, body))
        match("GET orders/([^/]+)")?.let { (orderKey) ->
            val order = orders[orderKey]?.takeIf { it.getLong("user_id") == caller } ?: throw Fail(404, "Order not found")
            return json(200, JSONObject().put("order_key", orderKey).put("order_status", order.getString("status"))
                .put("payment_status", order.getString("payment_status")))
        }
        match("POST orders/([^/]+)/pay-balance")?.let { (orderKey) ->
            val order = orders[orderKey]?.takeIf { it.getLong("user_id") == caller && it.getString("status") == "awaiting_balance_confirmation" }
                ?: throw Fail(400, "Order expired or unavailable")
            val owner = user(caller)
            val balance = BigDecimal(owner.getString("referral_balance"))
            val amount = BigDecimal(order.getString("amount"))
            if (balance < amount) throw Fail(400, "Insufficient referral balance")
            owner.put("referral_balance", balance.subtract(amount).setScale(2).toPlainString())
            pay(order)
            return json(200, JSONObject().put("order_key", orderKey).put("status", "paid").put("payment_status", "paid"))
        }
        if (key == "GET support" || key == "POST support") {
            val messages = user(caller).getJSONArray("support")
            if (key == "POST support") {
                val text = body.optString("message")
                if (text.isBlank()) throw Fail(400, "Message is empty")
                messages.put(JSONObject().put("id", ++ids).put("sender_type", "user").put("message", text).put("created_at", now().toString()))
            }
            return json(200, JSONObject().put("messages", messages))
        }
        throw Fail(404, "Not found")
    }

    private fun login(userId: Long): JSONObject {
        val token = randomText(32)
        sessions[token] = userId
        return JSONObject().put("access_token", token).put("user", identity(userId))
    }

    private fun telegramRequest(body: JSONObject): JSONObject {
        val challenge = body.getString("code_challenge").ifBlank { throw Fail(400, "Missing code_challenge") }
        val id = randomText(12)
        val expires = now().plusSeconds(300).toString()
        telegram[id] = JSONObject().put("challenge", challenge).put("expires_at", expires)
        return JSONObject().put("request_id", id).put("bot_url", "https://t.me/example_service_bot?start=login_$id")
            .put("expires_at", expires)
            .apply { if (body.optBoolean("with_code")) put("code", "%06d".format(random.nextInt(1_000_000))) }
    }

    private fun exchange(body: JSONObject): JSONObject {
        val id = body.getString("request_id")
        val request = telegram[id]?.takeIf { Instant.parse(it.getString("expires_at")).isAfter(Instant.now()) }
            ?: throw Fail(410, "Request expired")
        if (base64(sha256(body.getString("code_verifier"))) != request.getString("challenge")) throw Fail(400, "Invalid code verifier")
        if (!request.has("user_id")) return JSONObject().put("status", "pending")
        telegram.remove(id)
        return login(request.getLong("user_id"))
    }

    private fun account(userId: Long): JSONObject {
        val subscriptions = JSONArray()
        objects(state.getJSONArray("subscriptions")).filter { it.getLong("user_id") == userId }.forEach {
            subscriptions.put(summary(it).put("title", it.getString("title")).put("devices", it.getJSONArray("devices")))
        }
        return JSONObject().put("user", identity(userId))
            .put("referral_balance", user(userId).getString("referral_balance")).put("subscriptions", subscriptions)
            .put("tariffs", state.getJSONArray("tariffs")).put("payment_methods", state.getJSONArray("payment_methods"))
    }

    /** The caller's X-Hwid takes a free slot; ETag is the SHA-256 of the body. */
    private fun bundle(subscription: JSONObject, request: RecordedRequest): MockResponse {
        val hwid = request.getHeader("X-Hwid").orEmpty().ifBlank { throw Fail(400, "Missing X-Hwid") }
        val devices = subscription.getJSONArray("devices")
        val own = objects(devices).firstOrNull { it.getString("hwid") == hwid }
        val availability = when {
            status(subscription) == "expired" -> "expired"
            own != null -> if (own.optBoolean("is_blocked")) "blocked" else "active"
            used(subscription) >= subscription.getInt("max_devices") -> "device_limit"
            else -> {
                val model = request.getHeader("X-Device-Model").orEmpty().ifBlank { "Android" }
                devices.put(JSONObject().put("id", ++ids).put("device_name", model).put("device_model", model)
                    .put("platform", request.getHeader("X-Platform") ?: "android").put("hwid", hwid).put("is_blocked", false))
                "active"
            }
        }
        val body = JSONObject().put("subscription", summary(subscription).put("used_devices_source", "remnawave"))
            .put("availability", availability)
            .put("profiles", if (availability == "active") state.getJSONArray("profiles") else JSONArray())
        val hash = sha256(body.toString()).joinToString("") { "%02x".format(it) }
        val etag = "\"$hash\""
        val sent = request.getHeader("If-None-Match").orEmpty().split(',').map { it.trim().removePrefix("W/").trim('"') }
        return if (hash in sent) MockResponse().setResponseCode(304).setHeader("ETag", etag) else json(200, body).setHeader("ETag", etag)
    }

    private fun checkout(userId: Long, body: JSONObject): JSONObject {
        val tariff = tariff(body.getString("tariff_code"))
        val method = body.getString("payment_method")
        if (method != "balance" && objects(tariff.getJSONArray("payment_methods")).none { it.getString("code") == method }) {
            throw Fail(400, "Payment method not available")
        }
        val devices = body.getInt("device_count")
        if (devices < 1) throw Fail(400, "Invalid device_count")
        val renewal = body.optLong("renew_subscription_id", 0L).takeIf { it > 0L }?.let { subscription(userId, it).getLong("id") }
        val amount = tariff.optJSONObject("device_prices_rub")?.optString(devices.toString()).orEmpty().ifBlank { tariff.getString("price_rub") }
        val details = JSONObject().put("tariff_code", tariff.getString("code")).put("device_count", devices)
        renewal?.let { details.put("renew_subscription_id", it) }
        return order(userId, amount, method, details)
    }

    private fun order(userId: Long, amount: String, method: String, details: JSONObject): JSONObject {
        val key = randomText(12)
        val status = if (method == "balance") "awaiting_balance_confirmation" else "pending"
        orders[key] = details.put("user_id", userId).put("amount", amount).put("status", status).put("payment_status", "pending")
        val reply = JSONObject().put("order_key", key).put("status", status).put("payment_status", "pending")
        return if (method == "balance") reply.put("amount", amount) else reply.put("payment_url", "https://pay.example/orders/$key")
    }

    /** Paid: extra slots, a renewal from max(now, expiry), or a new subscription. */
    private fun pay(order: JSONObject) {
        order.put("status", "paid").put("payment_status", "paid")
        val userId = order.getLong("user_id")
        if (order.has("added_devices")) {
            val subscription = subscription(userId, order.getLong("subscription_id"))
            subscription.put("max_devices", subscription.getInt("max_devices") + order.getInt("added_devices"))
            return
        }
        val tariff = tariff(order.getString("tariff_code"))
        val renewed = if (order.has("renew_subscription_id")) subscription(userId, order.getLong("renew_subscription_id")) else null
        val from = renewed?.let { maxOf(Instant.parse(it.getString("expires_at")), now()) } ?: now()
        val target = renewed ?: JSONObject().put("id", ++ids).put("user_id", userId).put("title", tariff.getString("title"))
            .put("devices", JSONArray()).also { state.getJSONArray("subscriptions").put(it) }
        target.put("status", "active").put("max_devices", order.getInt("device_count"))
            .put("expires_at", from.plus(tariff.getLong("days"), ChronoUnit.DAYS).toString())
    }

    private fun users() = objects(state.getJSONArray("users"))
    private fun user(id: Long) = users().first { it.getLong("id") == id }
    private fun identity(id: Long) = JSONObject().put("id", id).put("username", user(id).getString("username"))
    private fun summary(subscription: JSONObject) = JSONObject().put("id", subscription.getLong("id"))
        .put("expires_at", subscription.getString("expires_at")).put("status", status(subscription))
        .put("max_devices", subscription.getInt("max_devices")).put("used_devices", used(subscription))
    private fun tariff(code: String) = objects(state.getJSONArray("tariffs")).firstOrNull { it.getString("code") == code }
        ?: throw Fail(400, "Tariff not found")
    private fun subscription(userId: Long, id: Long) = objects(state.getJSONArray("subscriptions"))
        .firstOrNull { it.getLong("id") == id && it.getLong("user_id") == userId } ?: throw Fail(400, "Subscription not found")
    private fun status(subscription: JSONObject) =
        if (subscription.getString("status") == "active" && Instant.parse(subscription.getString("expires_at")).isAfter(Instant.now())) "active" else "expired"
    private fun used(subscription: JSONObject) = objects(subscription.getJSONArray("devices")).count { !it.optBoolean("is_blocked") }
    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private fun randomText(bytes: Int) = base64(ByteArray(bytes).also(random::nextBytes))
    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private companion object {
        const val BASE = "/api/android/v1"
    }
}
