package ru.belvilio.android.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import ru.belvilio.android.PrimeApplication
import ru.belvilio.android.waitUntil

/** The app's VpnController and the real service (TestPrimeApplication), on the stand-in core and the local probe target. */
@RunWith(RobolectricTestRunner::class)
class PrimeVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication() as PrimeApplication
    private lateinit var vpn: VpnController

    @Before
    fun setUp() {
        // A null prepare result means the VPN permission counts as already granted, so connect
        // goes ahead without a consent intent.
        ShadowVpnService.setPrepareResult(null)
        vpn = VpnController(app)
    }

    @After
    fun tearDown() = vpn.close()

    @Test
    fun connectsWithLatencyCountsTrafficAndDisconnects() {
        bundle(profile("se"))
        vpn.connect("se")
        val connected = await { it.phase == VpnPhase.CONNECTED }
        assertEquals("se", connected.title)
        assertTrue(connected.latencyMs > 0 && connected.since > 0)
        // The health checks go through the core's probe inbound, so its counters grow.
        val first = await { it.rxBytes > 0 && it.txBytes > 0 }.rxBytes
        // Waiting for rx to pass the first reading shows the counters keep rising with later
        // health checks, not only once.
        await { it.rxBytes > first }

        vpn.disconnect()
        // After disconnect the state must equal a default VpnState, so every field, the byte
        // counters included, has to be reset.
        await { it == VpnState() }
        assertEquals(false, app.container.store.read("vpn-desired")?.getBoolean("enabled"))
    }

    @Test
    fun profileTheCoreRejectsEndsInConfigurationError() {
        bundle(profile("broken", protocol = "made-up"))
        vpn.connect("broken")
        val state = await { it.phase == VpnPhase.ERROR }
        assertEquals(ConnectionFailurePolicy.CONFIGURATION_MESSAGE, state.message)
    }

    @Test
    fun autoProfileMovesToTheNextCandidateWhenHealthFails() {
        // The blackhole outbound makes the probe proxy drop every request, so the auto profile's
        // health check fails and the controller moves on to ee; the state keeps profileId auto but
        // shows ee's title.
        bundle(profile("auto", protocol = "blackhole", auto = true), profile("ee"))
        vpn.connect("auto")
        val state = await { it.phase == VpnPhase.CONNECTED }
        assertEquals("auto" to "ee", state.profileId to state.title)
        assertEquals("ee", app.container.store.read("last-working")?.getString("id"))
    }

    @Test
    fun switchProfileMovesTheRunningConnection() {
        bundle(profile("se"), profile("us"))
        vpn.connect("se")
        await { it.phase == VpnPhase.CONNECTED && it.profileId == "se" }
        vpn.switchProfile("us")
        val state = await { it.phase == VpnPhase.CONNECTED && it.profileId == "us" }
        assertEquals("us", state.title)
    }

    /**
     * Polls through waitUntil with 30, then reads the state again, so the value returned can be
     * newer than the one that matched.
     */
    private fun await(condition: (VpnState) -> Boolean): VpnState {
        waitUntil(30) { condition(vpn.state.value) }
        return vpn.state.value
    }

    /**
     * Replaces the stored bundle with one active subscription, expiring far in the future, holding
     * the given profiles.
     */
    private fun bundle(vararg profiles: JSONObject) = app.container.bundles.replace(
        JSONObject()
            .put("owner_user_id", 0)
            .put("subscription", JSONObject().put("id", 1).put("expires_at", "2099-01-01T00:00:00Z"))
            .put("availability", "active")
            .put("profiles", JSONArray(profiles.toList())),
    )

    /**
     * Each profile uses its id as its title and has a single outbound tagged proxy; only the
     * protocol and is_auto vary between profiles.
     */
    private fun profile(id: String, protocol: String = "vless", auto: Boolean = false): JSONObject {
        val outbound = JSONObject().put("tag", "proxy").put("protocol", protocol)
        return JSONObject().put("id", id).put("title", id).put("group", "ordinary").put("is_auto", auto)
            .put("config", JSONObject().put("outbounds", JSONArray().put(outbound)))
    }
}
