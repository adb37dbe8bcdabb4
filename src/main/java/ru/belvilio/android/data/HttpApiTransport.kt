/*
 * Sends JSON requests to the configured API base URL and returns the status code, decoded JSON
 * body and ETag. Each exchange first inspects the device's networks: whether the active default
 * network is a VPN, and which non-VPN network with internet could carry traffic instead.
 * NetworkAttemptPolicy then picks a route, and AddressAttemptPolicy picks a resolved address. For
 * each attempt, a throwaway OkHttp client is built, bound to that route and pinned to that
 * address. Success bodies are read in full up to a 32 MiB cap, while error bodies are only peeked.
 */
package ru.belvilio.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.belvilio.android.BuildConfig

class HttpApiTransport(context: Context, private val baseUrl: String) : HeaderApiTransport {
    private val networks = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
    /**
     * Delegates to the full overload with no extra headers.
     */
    override suspend fun exchange(
        method: String, path: String, body: JSONObject?, access: String?, hwid: String?,
    ): ApiResponse = exchange(method, path, body, access, hwid, emptyMap())

    override suspend fun exchange(
        method: String, path: String, body: JSONObject?, access: String?, hwid: String?,
        headers: Map<String, String>,
    ): ApiResponse = withContext(Dispatchers.IO) {
        // True only when the active network reports VPN transport; no active network or missing
        // capabilities give false.
        val activeTunnelOwnsDefault = networks.activeNetwork?.let { active ->
            networks.getNetworkCapabilities(active)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } ?: false
        // Prefer a validated non-VPN network, fall back to any non-VPN network with internet.
        val physical = networks.allNetworks.firstOrNull { net ->
            networks.getNetworkCapabilities(net)?.let { c ->
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true
        } ?: networks.allNetworks.firstOrNull { net ->
            networks.getNetworkCapabilities(net)?.let { c ->
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } == true
        }
        // The third argument tells the policy whether a physical fallback exists; the block runs
        // with the chosen route and a callback for marking the request as sent.
        NetworkAttemptPolicy.exchange(method, activeTunnelOwnsDefault, physical != null) { route, sent ->
            val host = baseUrl.toHttpUrl().host
            // Host lookup for this attempt follows the route: the physical network's resolver for
            // PHYSICAL, the system DNS otherwise.
            AddressAttemptPolicy.exchange(
                method,
                { ControlPlaneAddress.resolve(host) { BoundedDnsLookup.lookup { if (route == ControlPath.PHYSICAL) physical!!.getAllByName(host).toList() else Dns.SYSTEM.lookup(host) } } },
                sent,
            ) { resolved, attemptSent ->
                val builder = OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .eventListener(object : EventListener() {
                        override fun requestHeadersStart(call: Call) {
                            // Fires when OkHttp starts writing request headers, so the attempt
                            // callback is only signalled once the request has actually begun
                            // leaving the device.
                            attemptSent()
                        }
                    })
                // Binding sockets to the physical network's factory keeps connections off the VPN
                // default route; reaching this without a physical network fails with IOException.
                if (route == ControlPath.PHYSICAL) builder.socketFactory(physical?.socketFactory ?: throw IOException("No physical network"))
                // Pin the API host to the already resolved address; other hosts resolve over the chosen route.
                builder.dns(object : Dns {
                    // Only the API host is pinned, matched case-insensitively; any other host name
                    // is resolved over the same route as the sockets.
                    override fun lookup(hostname: String): List<InetAddress> =
                        if (hostname.equals(host, ignoreCase = true)) {
                            listOf(resolved)
                        } else {
                            if (route == ControlPath.PHYSICAL) physical!!.getAllByName(hostname).toList()
                            else Dns.SYSTEM.lookup(hostname)
                        }
                })
                // Redirects and automatic retries are disabled so every connection attempt stays
                // under the policies' control. The 35-second call timeout caps connect, write and
                // read combined.
                val client = builder
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(25, TimeUnit.SECONDS)
                    .callTimeout(35, TimeUnit.SECONDS)
                    .build()
                try {
                    val request = Request.Builder()
                        .url(baseUrl + path)
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-store")
                        .header("User-Agent", "PrimeVPN-Android/1.0")
                        .header("X-Hwid", hwid.orEmpty())
                        .header("X-Platform", "android")
                        .header("X-Device-Model", Build.MODEL)
                        .header("X-OS-Version", Build.VERSION.RELEASE)
                        .header("X-App-Version", BuildConfig.VERSION_NAME)
                        .apply {
                            // Caller headers are applied after the defaults and the bearer token,
                            // and header() replaces any existing value, so a caller can override
                            // any of them.
                            if (access != null) header("Authorization", "Bearer $access")
                            headers.forEach { (name, value) -> header(name, value) }
                        }
                        .method(method, if (method == "GET" || method == "HEAD") null else NetworkAttemptPolicy.oneShot((body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType())))
                        .build()
                    client.newCall(request).awaitResult { response ->
                        if (!response.isSuccessful) {
                            // A non-2xx response yields its code with at most 16,384 bytes of body
                            // parsed as JSON; a body that is not JSON becomes an empty object.
                            return@awaitResult ApiResponse(
                                response.code,
                                runCatching { JSONObject(response.peekBody(16_384).string()) }.getOrDefault(JSONObject()),
                            )
                        }
                        // Streams the body in 16 KiB chunks. A missing body leaves the buffer
                        // empty, which then fails JSON parsing.
                        val buffer = ByteArrayOutputStream()
                        response.body?.byteStream()?.use { input ->
                            val chunk = ByteArray(16_384)
                            while (true) {
                                val read = input.read(chunk)
                                if (read < 0) break
                                // Example: with 33,550,000 bytes buffered, a full 16,384-byte
                                // chunk makes 33,566,384, which exceeds 33,554,432, so the read
                                // aborts before writing.
                                if (buffer.size() + read > 32 * 1024 * 1024) throw ApiException(502)
                                buffer.write(chunk, 0, read)
                            }
                        }
                        // A success body that is not a JSON object is reported as
                        // ApiException(502) rather than returned.
                        val decoded = runCatching { JSONObject(buffer.toString(Charsets.UTF_8.name())) }.getOrElse { throw ApiException(502) }
                        ApiResponse(response.code, decoded, response.header("ETag"))
                    }
                } finally {
                    // Every attempt builds its own client, so its pooled connections and
                    // dispatcher threads are released here on both return and failure.
                    client.connectionPool.evictAll()
                    client.dispatcher.executorService.shutdown()
                }
            }
        }
    }
}
