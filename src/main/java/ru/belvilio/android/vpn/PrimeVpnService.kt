/*
 * Runs a VPN service that, on a connect command, opens a TUN interface and starts a core for the
 * chosen profile, then watches traffic and health and moves to other candidates when the link
 * fails. onStartCommand and stop raise a session counter under the service lock. Every publish,
 * TUN setup and core start compares its token with that counter, so a superseded coroutine changes
 * nothing. connect loops over rounds of candidates: open sets up the TUN, config and core and runs
 * a first health check, and watch polls metrics and health until failures pile up. teardown stops
 * the core and closes the TUN between attempts, and each state goes to bound Messenger clients as
 * JSON in message 3.
 */
package ru.belvilio.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.belvilio.android.PrimeApplication
import ru.belvilio.android.R
import ru.belvilio.android.data.VpnProfile

/**
 * Служба VPN: TUN и ядро для выбранного профиля, проверка здоровья, трафик и восстановление.
 * Привязанные клиенты: what=1 регистрирует replyTo, 2 снимает, 3 — состояние (data "state").
 * Команды: CONNECT (extra profile_id) и STOP.
 */
class PrimeVpnService : VpnService() {
    /** One running connection: its probe inbound, metrics rule port and the first latency. */
    private class Link(
        val probePort: Int,
        val metricsPort: Int,
        val user: String,
        val password: String,
        val latencyMs: Long,
    )

    /**
     * SupervisorJob keeps one failed connect job from cancelling the scope; IO suits the blocking
     * socket work in open, counters and the health checks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only touched under the service lock; send removes clients that fail, which is why publish
     * iterates a copy.
     */
    private val clients = mutableListOf<Messenger>()
    private val messenger = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            when (message.what) {
                // A new client gets the current state at once instead of waiting for the next
                // change; a message without replyTo is ignored.
                1 -> message.replyTo?.let { client ->
                    synchronized(this@PrimeVpnService) {
                        clients.add(client)
                        send(client, state)
                    }
                }
                2 -> synchronized(this@PrimeVpnService) { clients.remove(message.replyTo) }
            }
            /**
             * Every message counts as handled, so unknown what values are silently dropped.
             */
            true
        },
    )
    private val core = CoreBridge()
    private val container get() = (application as PrimeApplication).container

    // Guarded by this: the state, the session token, the running job and the TUN. A new command
    // takes a new token, so a cancelled job can neither publish nor start a core any more.
    private var state = VpnState()
    private var session = 0
    private var job: Job? = null
    private var tun: ParcelFileDescriptor? = null

    /**
     * The system binds with the VpnService action and gets the platform binder; any other bind
     * gets the messenger for state updates.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                startForeground(NOTIFICATION_ID, notification())
                // Records that the VPN should be on; stop writes false under the same key.
                container.store.write("vpn-desired", JSONObject().put("enabled", true))
                val profileId = intent.getStringExtra("profile_id")
                synchronized(this) {
                    val token = ++session
                    val previous = job
                    previous?.cancel()
                    // Stops the old core at once, so a health check of the old job ends quickly;
                    // the new job waits for the old one before it starts its own core.
                    teardown()
                    job = scope.launch {
                        // On the first connect previous is null and the new job starts at once.
                        previous?.join()
                        connect(token, profileId)
                    }
                }
            }
            ACTION_STOP -> stop()
        }
        // If the process is killed, the system does not recreate the service with the last intent.
        return START_NOT_STICKY
    }

    /**
     * Called by the platform when VPN permission is withdrawn; it takes the same path as an
     * explicit STOP.
     */
    override fun onRevoke() = stop()

    override fun onDestroy() {
        // Raising the session first makes any still-running job's publish return false and its
        // open throw before the scope is cancelled.
        synchronized(this) { session++ }
        scope.cancel()
        teardown()
        super.onDestroy()
    }

    private fun stop() {
        synchronized(this) {
            // The new token voids the running job, yet lets the idle VpnState below reach clients.
            val token = ++session
            job?.cancel()
            teardown()
            container.store.write("vpn-desired", JSONObject().put("enabled", false))
            publish(token, VpnState())
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private suspend fun connect(token: Int, profileId: String?) {
        try {
            val profiles = container.bundles.profiles()
            // Falls back to the stored selection when the id is null or matches no profile.
            val selected = profiles.firstOrNull { it.id == profileId } ?: container.bundles.selected()
            if (selected == null) {
                fail(token, VpnState(VpnPhase.ERROR, message = "Сервер не выбран"))
                return
            }
            publish(token, VpnState(VpnPhase.CONNECTING, selected.id, selected.title, "Подключение"))
            // round picks the candidate list and only grows; attempt drives the backoff and resets
            // after any candidate connects, so a link that worked restarts from the first delay.
            var round = 0
            var attempt = 0
            while (true) {
                // Read again every round, so a candidate that connected in an earlier round is
                // taken into account.
                val lastWorking = container.store.read("last-working")?.optString("id")
                val candidates = RecoveryPolicy.candidates(selected, profiles, lastWorking, round)
                var faults = 0
                for (candidate in candidates) {
                    publish(token, VpnState(VpnPhase.CHECKING, selected.id, candidate.title, "Проверка соединения"))
                    val link = try {
                        open(token, candidate)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than counted as a candidate failure, so
                        // STOP ends the loop.
                        throw e
                    } catch (e: Exception) {
                        // Clears any TUN or core the failed open left behind before the next
                        // candidate is tried.
                        teardown()
                        // Only configuration faults are counted; a network failure keeps faults
                        // below the candidate count, so the loop retries.
                        if (ConnectionFailurePolicy.isConfiguration(e)) faults++
                        null
                    } ?: continue
                    container.store.write("last-working", JSONObject().put("id", candidate.id))
                    attempt = 0
                    // watch returns only after repeated health failures; the link is then torn
                    // down and the loop goes into recovery.
                    watch(token, selected, candidate, link)
                    teardown()
                    break
                }
                // Every candidate of the round is a profile fault: retrying cannot help.
                if (faults == candidates.size) {
                    // An empty candidate list also lands here, since 0 faults equals 0 candidates.
                    val message = ConnectionFailurePolicy.CONFIGURATION_MESSAGE
                    fail(token, VpnState(VpnPhase.ERROR, selected.id, selected.title, message))
                    return
                }
                publish(token, VpnState(VpnPhase.RECOVERING, selected.id, selected.title, "Поиск рабочего сервера"))
                // delay is cancellable, so a STOP during the backoff ends the job at once.
                delay(RecoveryPolicy.delaySeconds(attempt) * 1000)
                attempt++
                round++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error ends the loop for good with a generic message.
            teardown()
            fail(token, VpnState(VpnPhase.ERROR, message = "Не удалось подключить VPN"))
        }
    }

    /** TUN, runtime config and core for one candidate, then the first health check. */
    private fun open(token: Int, candidate: VpnProfile): Link {
        // Fresh credentials per link guard the probe inbound; counters and the health checks reuse
        // them.
        val user = UUID.randomUUID().toString()
        val password = UUID.randomUUID().toString()
        val metricsPort = freePort()
        var probePort = freePort()
        // The two ports must differ, since the runtime config binds both.
        while (probePort == metricsPort) probePort = freePort()
        synchronized(this) {
            // Checked under the lock, so a superseded job never establishes a TUN or starts a
            // core.
            if (token != session) throw CancellationException("Superseded")
            val resolver = resolver()
            // Routes all IPv4 traffic through the TUN; establish returns null when the app lacks
            // VPN permission.
            val descriptor = Builder()
                .setSession(candidate.title)
                .setMtu(MTU)
                .addAddress(TUN_ADDRESS, TUN_PREFIX)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(ConnectionHealth.tunnelDns)
                .establish() ?: throw IllegalStateException("VPN не разрешён")
            // Stored before the config is built, so teardown can close it if validation or core
            // start throws.
            tun = descriptor
            val config = ProfileConfiguration.validate {
                RuntimeProfile.build(candidate.config, descriptor.fd, MTU, metricsPort, probePort, user, password)
            }
            CoreAssets.install(this)
            // protect is passed so the core can keep its own sockets outside the tunnel.
            core.start(config, resolver, ::protect)
        }
        // Runs outside the lock; any exception here reaches connect as a failed candidate.
        val latency = ConnectionHealth.verify(probePort, user, password, HEALTH_PATIENCE_MS)
        return Link(probePort, metricsPort, user, password, latency)
    }

    /**
     * Connected: traffic every METRICS_INTERVAL_MS, health every HEALTH_INTERVAL_MS; returns when
     * health fails repeatedly (HealthStreak).
     */
    private suspend fun watch(token: Int, selected: VpnProfile, candidate: VpnProfile, link: Link) {
        var current = VpnState(
            VpnPhase.CONNECTED, selected.id, candidate.title,
            since = System.currentTimeMillis(), latencyMs = link.latencyMs,
        )
        publish(token, current)
        val meter = TrafficMeter()
        val streak = HealthStreak()
        var checkedAt = System.nanoTime()
        while (true) {
            // With the constants below, metrics are sampled every second and health about every
            // fifth tick.
            delay(METRICS_INTERVAL_MS)
            // A failed or non-200 metrics read skips this update without affecting health.
            runCatching { counters(link) }.getOrNull()?.let { counters ->
                val reading = meter.sample(counters, System.nanoTime() / 1_000_000)
                current = current.copy(
                    rxBytes = reading.rxBytes, txBytes = reading.txBytes,
                    rxRate = reading.rxRate, txRate = reading.txRate,
                )
                publish(token, current)
            }
            if (System.nanoTime() - checkedAt < HEALTH_INTERVAL_MS * 1_000_000) continue
            // A failed check counts as null; ensureActive then ends the coroutine if it was
            // cancelled during the blocking check.
            val latency = runCatching { ConnectionHealth.verify(link.probePort, link.user, link.password) }.getOrNull()
            currentCoroutineContext().ensureActive()
            checkedAt = System.nanoTime()
            if (latency != null) {
                streak.success()
                current = current.copy(latencyMs = latency)
                publish(token, current)
            } else if (streak.failure()) {
                return
            }
        }
    }

    /** The core's metrics, asked through the probe proxy as an absolute-URI request. */
    private fun counters(link: Link): TunCounters? = Socket().use { socket ->
        socket.connect(InetSocketAddress("127.0.0.1", link.probePort), 2_000)
        socket.soTimeout = 3_000
        val credentials = Base64.getEncoder().encodeToString("${link.user}:${link.password}".toByteArray())
        socket.getOutputStream().write(
            ("GET http://127.0.0.1:${link.metricsPort}/debug/vars HTTP/1.1\r\n" +
                "Host: 127.0.0.1:${link.metricsPort}\r\n" +
                "Proxy-Authorization: Basic $credentials\r\n" +
                "Connection: close\r\n\r\n").toByteArray(),
        )
        val response = MetricsHttp.read(socket.getInputStream())
        if (response.head.status == 200) XrayMetrics.parse(response.body) else null
    }

    /** Sends the state to every client; false when a newer command has taken over. */
    private fun publish(token: Int, next: VpnState): Boolean = synchronized(this) {
        // A stale token changes neither the stored state nor any client.
        if (token != session) return false
        state = next
        clients.toList().forEach { send(it, next) }
        true
    }

    /** An end state that needs the user: the notification goes with it. */
    private fun fail(token: Int, next: VpnState) {
        // The notification is removed only when this state was actually published.
        if (publish(token, next)) stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun send(client: Messenger, value: VpnState) {
        val message = Message.obtain(null, 3).apply { data = Bundle().apply { putString("state", value.json()) } }
        // A client that has gone away is dropped.
        runCatching { client.send(message) }.onFailure { clients.remove(client) }
    }

    /**
     * Called on every exit path; once tun is null, a repeat call only stops the core again.
     */
    private fun teardown() = synchronized(this) {
        core.stop()
        // Close errors are ignored so the reference is always cleared.
        runCatching { tun?.close() }
        tun = null
    }

    /** The DNS server of the current network for the core's own lookups, read before the TUN is up. */
    private fun resolver(): String {
        val network = getSystemService(ConnectivityManager::class.java)
        // Uses the first DNS server of the active network; a null at any step falls back to
        // FALLBACK_RESOLVER.
        val server = network?.getLinkProperties(network.activeNetwork)?.dnsServers?.firstOrNull()?.hostAddress
        return "${server ?: FALLBACK_RESOLVER}:53"
    }

    /**
     * Port 0 asks the OS for a free ephemeral port; the socket is closed straight away.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun notification(): Notification {
        // Creating a channel that already exists with the same id only updates it, so this runs on
        // every connect.
        val channel = NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_status)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("VPN включён")
            .setOngoing(true)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // Tapping the notification opens the app's launcher activity.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.build()
    }

    internal companion object {
        const val ACTION_CONNECT = "ru.belvilio.android.vpn.CONNECT"
        const val ACTION_STOP = "ru.belvilio.android.vpn.STOP"
        const val CHANNEL_ID = "vpn"
        const val NOTIFICATION_ID = 1
        const val TUN_ADDRESS = "10.91.0.2"
        const val TUN_PREFIX = 24
        const val MTU = 1500
        const val FALLBACK_RESOLVER = "1.1.1.1"
        const val METRICS_INTERVAL_MS = 1_000L
        const val HEALTH_INTERVAL_MS = 5_000L
        const val HEALTH_PATIENCE_MS = 3_000L
    }
}
