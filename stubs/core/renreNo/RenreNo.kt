// Stand-in for the gomobile-bound renreNo core (Xray-core behind a JSON invoke API). No engine is
// built here: runXray opens only what the app talks to — the probe HTTP inbound on 127.0.0.1
// (forwarding straight to the target, or dropping everything when the default outbound is a
// blackhole), the metrics answer behind the metrics routing rule, and a DNS answer at the tunnel
// DNS setting (ru.belvilio.android.tunnelDns / tunnelDnsPort, when that address is local).
package renreNo

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Parses each invoke envelope, runs the named method under the object's lock, and wraps the result
 * or the exception message in a success or error envelope. runXray and testXray both pass xrayJson
 * through accept, which only checks that inbounds and outbounds exist and use protocol names from
 * the two sets. runXray then builds one StandInCore and refuses a second until stopXray closes it.
 * The DNS and controller setters only store their arguments, in fields that nothing else here
 * reads.
 */
object RenreNo {
    private const val VERSION = "stand-in-1.0"
    private val inboundProtocols = setOf("tun", "http", "socks", "mixed", "dokodemo-door")
    private val outboundProtocols = setOf(
        "freedom", "blackhole", "dns", "vless", "vmess", "trojan", "shadowsocks", "socks", "http",
        "wireguard", "hysteria2", "loopback",
    )
    private var running: StandInCore? = null
    private var dialer: DialerController? = null
    private var listener: DialerController? = null
    private var dns: String? = null

    @JvmStatic
    fun touch() = Unit

    /** Answers the apiVersion envelope {apiVersion, method, payload} with {success, data | error}. */
    @JvmStatic
    @Synchronized
    fun invoke(request: String): String = try {
        val envelope = JSONObject(request)
        val payload = envelope.optJSONObject("payload") ?: JSONObject()
        val data = when (envelope.getString("method")) {
            "runXray" -> {
                check(running == null) { "Xray is already running" }
                running = StandInCore(accept(payload))
                JSONObject()
            }
            "stopXray" -> {
                running?.close()
                running = null
                JSONObject()
            }
            "testXray" -> JSONObject().also { accept(payload) }
            "xrayVersion" -> JSONObject().put("version", VERSION)
            else -> error("Unknown method")
        }
        JSONObject().put("success", true).put("data", data).toString()
    } catch (e: Exception) {
        JSONObject().put("success", false).put("error", e.message ?: e.toString()).toString()
    }

    @JvmStatic
    @Synchronized
    fun setDNS(controller: DialerController, server: String) {
        dialer = controller
        dns = server
    }

    @JvmStatic
    @Synchronized
    fun resetDNS() {
        dns = null
    }

    @JvmStatic
    @Synchronized
    fun registerDialerController(controller: DialerController) {
        dialer = controller
    }

    @JvmStatic
    @Synchronized
    fun registerListenerController(controller: DialerController) {
        listener = controller
    }

    /** The checks the stand-in makes: inbounds and outbounds present, every protocol one it knows. */
    private fun accept(payload: JSONObject): JSONObject {
        val config = JSONObject(payload.getString("xrayJson"))
        val inbounds = config.optJSONArray("inbounds")
        val outbounds = config.optJSONArray("outbounds")
        require(inbounds != null && inbounds.length() > 0) { "No inbounds" }
        require(outbounds != null && outbounds.length() > 0) { "No outbounds" }
        for (i in 0 until inbounds.length()) {
            val protocol = inbounds.getJSONObject(i).optString("protocol")
            require(protocol in inboundProtocols) { "Unknown inbound protocol: $protocol" }
        }
        for (i in 0 until outbounds.length()) {
            val protocol = outbounds.getJSONObject(i).optString("protocol")
            require(protocol in outboundProtocols) { "Unknown outbound protocol: $protocol" }
        }
        return config
    }
}

/** What one runXray opens; close() ends its listeners and every open connection. */
private class StandInCore(config: JSONObject) : Closeable {
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()
    private val resources = mutableSetOf<Closeable>()
    /**
     * Only the first outbound decides blackhole mode. Later outbounds, and every routing rule
     * except the metrics one, are never consulted.
     */
    private val blackhole = config.getJSONArray("outbounds").getJSONObject(0).optString("protocol") == "blackhole"
    private val metricsPort: Int?
    private val client = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).followRedirects(false).build()

    init {
        val metricsTag = config.optJSONObject("metrics")?.optString("tag")
        val rules = config.optJSONObject("routing")?.optJSONArray("rules")
        // The metrics port is the port field of the first routing rule whose outboundTag equals
        // the metrics tag. With no such rule, or a port that is not numeric, it stays null, so no
        // request is treated as metrics.
        metricsPort = (0 until (rules?.length() ?: 0)).map { rules!!.getJSONObject(it) }
            .firstOrNull { it.optString("outboundTag") == metricsTag }?.optString("port")?.toIntOrNull()
        try {
            val inbounds = config.getJSONArray("inbounds")
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                if (inbound.optString("protocol") == "http") openProxy(inbound)
            }
            openDns()
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    private fun track(resource: Closeable): Boolean = synchronized(resources) { resources.add(resource) }

    private fun untrack(resource: Closeable) {
        synchronized(resources) { resources.remove(resource) }
        runCatching { resource.close() }
    }

    override fun close() {
        synchronized(resources) { resources.toList().also { resources.clear() } }.forEach { runCatching { it.close() } }
    }

    private fun thread(name: String, body: () -> Unit) =
        Thread(body, "renreNo-stand-in-$name").apply { isDaemon = true }.start()

    private fun openProxy(inbound: JSONObject) {
        val accounts = inbound.optJSONObject("settings")?.optJSONArray("accounts")
        val allowed = (0 until (accounts?.length() ?: 0)).map {
            val account = accounts!!.getJSONObject(it)
            val pair = "${account.optString("user")}:${account.optString("pass")}"
            "Basic " + Base64.getEncoder().encodeToString(pair.toByteArray())
        }.toSet()
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port")))
        track(server)
        thread("proxy") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                track(socket)
                thread("connection") {
                    runCatching { serve(socket, allowed) }
                    untrack(socket)
                }
            }
        }
    }

    /** One request per connection: absolute-URI HTTP requests and CONNECT tunnels. */
    private fun serve(socket: Socket, allowed: Set<String>) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val head = readHead(input) ?: return
        // Only what is forwarded counts: the request head now, its body and the answer below.
        val headBytes = head.sumOf { it.length + 2L } + 2
        val (method, target) = head[0].split(" ").let { it[0] to it[1] }
        val headers = head.drop(1).map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        val auth = headers.firstOrNull { it.first.equals("Proxy-Authorization", true) }?.second
        if (allowed.isNotEmpty() && auth !in allowed) {
            output.write(
                ("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"probe\"\r\n" +
                    "Content-Length: 0\r\nConnection: close\r\n\r\n").toByteArray(),
            )
            return
        }
        if (method == "CONNECT") {
            if (blackhole) return
            val remote = Socket()
            track(remote)
            try {
                val port = target.substringAfterLast(':').toInt()
                remote.connect(InetSocketAddress(target.substringBeforeLast(':'), port), 5_000)
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                uplink.addAndGet(headBytes)
                thread("upstream") { copy(input, remote.getOutputStream(), uplink); untrack(remote) }
                copy(remote.getInputStream(), output, downlink)
            } finally {
                untrack(remote)
            }
            return
        }
        val uri = URI(target)
        if (uri.host == "127.0.0.1" && uri.port == metricsPort) {
            val stats = JSONObject().put("downlink", downlink.get()).put("uplink", uplink.get())
            val inbound = JSONObject().put("prime-android-tun", stats)
            val body = JSONObject().put("stats", JSONObject().put("inbound", inbound)).toString().toByteArray()
            respond(output, "200 OK", listOf("Content-Type" to "application/json"), body, count = false)
            return
        }
        if (blackhole) return
        val length = headers.firstOrNull { it.first.equals("Content-Length", true) }?.second?.toInt() ?: 0
        val body = input.readNBytes(length)
        uplink.addAndGet(headBytes + body.size)
        val dropped = setOf("connection", "proxy-connection", "proxy-authorization", "keep-alive", "host", "content-length")
        val request = Request.Builder().url(target)
            .method(method, if (method == "GET" || method == "HEAD") null else body.toRequestBody())
        headers.filter { it.first.lowercase() !in dropped }.forEach { request.addHeader(it.first, it.second) }
        val answer = runCatching {
            client.newCall(request.build()).execute().use { response ->
                Triple(
                    "${response.code} ${response.message.ifEmpty { "OK" }}",
                    response.headers.filter { it.first.lowercase() !in dropped + "transfer-encoding" },
                    response.body?.bytes() ?: ByteArray(0),
                )
            }
        }.getOrElse { Triple("502 Bad Gateway", emptyList(), ByteArray(0)) }
        respond(output, answer.first, answer.second, answer.third, count = true)
    }

    private fun respond(
        output: OutputStream,
        status: String,
        headers: List<Pair<String, String>>,
        body: ByteArray,
        count: Boolean,
    ) {
        val head = StringBuilder("HTTP/1.1 $status\r\n")
        headers.forEach { head.append("${it.first}: ${it.second}\r\n") }
        head.append("Content-Length: ${body.size}\r\nConnection: close\r\n\r\n")
        val bytes = head.toString().toByteArray() + body
        output.write(bytes)
        output.flush()
        if (count) downlink.addAndGet(bytes.size.toLong())
    }

    private fun readHead(input: InputStream): List<String>? {
        val lines = mutableListOf<String>()
        val line = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0 || line.size() > 8192) return null
            if (value == '\n'.code) {
                val text = line.toString("US-ASCII").trimEnd('\r')
                line.reset()
                if (text.isEmpty()) return lines.takeIf { it.isNotEmpty() }
                lines.add(text)
            } else {
                line.write(value)
            }
        }
    }

    private fun copy(input: InputStream, output: OutputStream, counter: AtomicLong) {
        val buffer = ByteArray(16_384)
        runCatching {
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                output.flush()
                counter.addAndGet(read.toLong())
            }
        }
    }

    /** Answers any query with one A record, 127.0.0.1; skipped when the address is not local. */
    private fun openDns() {
        val host = System.getProperty("ru.belvilio.android.tunnelDns", "10.91.0.1")
        val port = Integer.getInteger("ru.belvilio.android.tunnelDnsPort", 53)
        val socket = runCatching { DatagramSocket(InetSocketAddress(host, port)) }.getOrNull() ?: return
        track(socket)
        thread("dns") {
            val buffer = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                if (runCatching { socket.receive(packet) }.isFailure) break
                val reply = dnsReply(buffer, packet.length) ?: continue
                runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }
    }

    /**
     * Every query gets an answer echoing its id and question, whatever record type it asks for. A
     * packet shorter than the 12-byte header, or one whose question runs past its length, gets no
     * reply.
     */
    private fun dnsReply(query: ByteArray, length: Int): ByteArray? {
        if (length < 12) return null
        var end = 12
        while (end < length && query[end].toInt() != 0) end += (query[end].toInt() and 0xff) + 1
        // The name's final zero byte, then QTYPE and QCLASS.
        end += 5
        if (end > length) return null
        val out = ByteArrayOutputStream()
        out.write(query, 0, 2)
        out.write(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, 1, 0, 0, 0, 0))
        out.write(query, 12, end - 12)
        out.write(byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1))
        return out.toByteArray()
    }
}
