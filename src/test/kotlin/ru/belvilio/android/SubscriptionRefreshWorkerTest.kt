/*
 * Runs SubscriptionRefreshWorker directly and checks both its Result and what it leaves in the
 * store. A revocation queued by local logout is sent to the server and cleared. An unreachable
 * server gives retry and keeps the queued token. With a session present, the worker fills the
 * bundle cache.
 */
package ru.belvilio.android

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionRefreshWorkerTest {
    private val application = ApplicationProvider.getApplicationContext<PrimeApplication>()
    private val server = TestPrimeApplication.server

    /**
     * doWork is called in runBlocking, so the tests do not depend on WorkManager scheduling.
     */
    private fun run() = runBlocking { TestListenableWorkerBuilder<SubscriptionRefreshWorker>(application).build().doWork() }

    @Test
    fun revocationLeftByLogoutReachesServer() {
        val token = logInAlice()
        // Local logout leaves the token in pending-revocations for the worker to deliver.
        application.container.api.logoutLocal()
        assertEquals(ListenableWorker.Result.success(), run())
        assertTrue(token in server.revokedTokens())
        assertNull(application.container.store.read("pending-revocations"))
    }

    @Test
    fun unreachableServerKeepsRevocationAndRetries() {
        logInAlice()
        application.container.api.logoutLocal()
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // requests fail.
        System.setProperty("ru.belvilio.android.apiBase", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/android/v1")
        // A new container is built so that it picks up the changed apiBase. Its store reads the
        // same files, so the queued token is still there.
        application.container = AppContainer(application)
        assertEquals(ListenableWorker.Result.retry(), run())
        assertEquals(1, application.container.store.read("pending-revocations")!!.getJSONArray("tokens").length())
    }

    @Test
    fun runWithSessionRefreshesStoredBundle() {
        logInAlice()
        runBlocking { application.container.account.refresh() }
        application.container.account.choose(11)
        // choose alone caches no bundle, so the profiles checked below must come from the worker's
        // run.
        assertNull(application.container.bundles.cached())
        assertEquals(ListenableWorker.Result.success(), run())
        assertNotEquals(0, application.container.bundles.profiles().size)
    }
}
