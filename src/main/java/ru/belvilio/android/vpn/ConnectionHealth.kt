package ru.belvilio.android.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlin.random.Random

import okhttp3.OkHttpClient
import okhttp3.Request

internal object ConnectionHealth {
    /** DNS-сервер внутри туннеля (настройка ru.belvilio.android.tunnelDns); его же получает TUN. */
    val tunnelDns: String get() = System.getProperty("ru.belvilio.android.tunnelDns", "10.91.0.1")

    // Проверяет HTTPS через локальный прокси, DNS внутри туннеля и HTTPS напрямую через VPN-туннель.
    // Возвращает затраченное время в миллисекундах.
    fun verify(probePort: Int, user: String, password: String, patienceMillis: Long = 0L): Long {
        val localClient = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", probePort)))
            .proxyAuthenticator(ProbeProxyAuthenticator(user, password))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .build()
        val externalClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .build()
        // nanoTime is monotonic, so clock changes do not skew the result.
        val started = System.nanoTime()
        try {
            HealthGate.verify(
                {
                    // Прокси может подняться не сразу: проверка повторяется в пределах patienceMillis.
                    HealthGate.retryWithin(patienceMillis) {
                        verifyHttps(localClient, "Сервер не передаёт HTTPS-трафик")
                    }
                },
                ::verifyDns,
                {
                    verifyHttps(externalClient, "HTTPS через VPN-туннель не отвечает")
                },
            )
            // Converts nanoseconds to milliseconds, for example 1_500_000_000 gives 1500.
            return (System.nanoTime() - started) / 1_000_000
        } finally {
            // Runs in finally, so connections are closed whether the checks pass or throw.
            localClient.connectionPool.evictAll()
            externalClient.connectionPool.evictAll()
        }
    }

    private fun verifyHttps(client: OkHttpClient, safeError: String) {
        // Достаточно одного успешного ответа; generate_204 должен вернуть именно 204.
        val urls = System.getProperty(
            "ru.belvilio.android.healthUrls",
            "https://www.gstatic.com/generate_204,https://www.cloudflare.com/cdn-cgi/trace",
        ).split(",")
        // any stops at the first URL that passes. Timeouts, connection errors and malformed URLs
        // all count as false through runCatching. An empty property value therefore fails.
        val ok = urls.any { url ->
            runCatching {
                client.newCall(
                    Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache")
                        .build(),
                ).execute().use { response ->
                    if (url.endsWith("generate_204")) response.code == 204 else response.isSuccessful
                }
            }.getOrDefault(false)
        }
        // Throws IllegalStateException carrying only the fixed message, not the underlying cause.
        check(ok) { safeError }
    }

    private fun verifyDns() {
        val id = Random.nextInt(65_536)
        // The first two bytes hold the random id big-endian, for example 0x1234 gives 0x12, 0x34.
        val query = byteArrayOf(
            (id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            7, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(), 'p'.code.toByte(),
            'l'.code.toByte(), 'e'.code.toByte(), 3, 'c'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(), 0,
            0, 1, 0, 1,
        )
        DatagramSocket().use { socket ->
            socket.soTimeout = 4_000
            // Uses 53 when the property is missing or not a number.
            val port = Integer.getInteger("ru.belvilio.android.tunnelDnsPort", 53)
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName(tunnelDns), port))
            val buffer = ByteArray(4096)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // Passes the received length rather than the buffer size, so only bytes actually
            // received are considered.
            DnsHealthReply.validate(query, buffer, packet.length)
        }
    }
}
