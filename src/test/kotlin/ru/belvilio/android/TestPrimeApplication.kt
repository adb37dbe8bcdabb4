package ru.belvilio.android

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.DatagramSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.belvilio.android.stubs.StubAndroidKeyStore
import ru.belvilio.android.stubs.StubApiServer
import ru.belvilio.android.vpn.PrimeVpnService

/**
 * The Application of every Robolectric test (robolectric.properties): the device's key store,
 * a phone on validated Wi-Fi, a test WorkManager, and the settings that point the app at the
 * stand-in server on this machine, all before PrimeApplication builds its container.
 */
class TestPrimeApplication : PrimeApplication() {
    override fun onCreate() {
        StubAndroidKeyStore.install()
        server.reset()
        System.setProperty("ru.belvilio.android.apiBase", server.baseUrl)
        System.setProperty("ru.belvilio.android.healthUrls", server.probeUrl)
        System.setProperty("ru.belvilio.android.tunnelDns", "127.0.0.1")
        System.setProperty("ru.belvilio.android.tunnelDnsPort", dnsPort.toString())
        val networks = getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach(shadowOf(wifi)::addCapability)
        shadowOf(networks).setNetworkCapabilities(networks.activeNetwork, wifi)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
        // Robolectric binds and starts no service by itself: the device's part is played here, with
        // one real PrimeVpnService that binds and takes the started intents (see waitUntil).
        vpnService = Robolectric.buildService(PrimeVpnService::class.java).create()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, PrimeVpnService::class.java),
            vpnService.get().onBind(Intent(this, PrimeVpnService::class.java)),
        )
    }

    override fun onTerminate() {
        vpnService.destroy()
        WorkManagerTestInitHelper.closeWorkDatabase()
        super.onTerminate()
    }

    lateinit var vpnService: ServiceController<PrimeVpnService>

    companion object {
        /** One stand-in server for the JVM; each test's Application puts it back to its seed. */
        val server: StubApiServer by lazy { StubApiServer().apply { start() } }
        val dnsPort: Int by lazy { DatagramSocket(0).use { it.localPort } }
    }
}

/**
 * Runs the main looper with its clock moving as real time does, handing each started service
 * intent to the VPN service, until the condition holds; the app's network work runs on other
 * threads.
 */
fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
    val app = RuntimeEnvironment.getApplication() as TestPrimeApplication
    val deadline = System.currentTimeMillis() + seconds * 1000L
    var last = System.currentTimeMillis()
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $seconds s" }
        shadowOf(app).nextStartedService?.let { app.vpnService.withIntent(it).startCommand(0, 1) }
        val now = System.currentTimeMillis()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
        last = now
        Thread.sleep(20)
    }
}

/** Logs alice in with her password, as the login screen does; gives her access token. */
fun logInAlice(): String = runBlocking {
    val api = (RuntimeEnvironment.getApplication() as PrimeApplication).container.api
    val payload = api.request("POST", "/auth/password", JSONObject().put("identifier", "alice").put("password", "alice-pass"), false)
    api.acceptSession(payload, api.beginAuthentication())
    payload.getString("access_token")
}
