/*
 * Checks three parts of the app container under Robolectric. An account refresh keeps an unchanged
 * bundle but renews its time. CabinetMemory refuses updates tied to an old session generation.
 * SecureStore records outlive the instance that wrote them and are refused once their bytes
 * change.
 */
package ru.belvilio.android

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.belvilio.android.data.SecureStore

@RunWith(RobolectricTestRunner::class)
class AccountsApiTest {
    private val application = ApplicationProvider.getApplicationContext<PrimeApplication>()
    /**
     * A getter, so each use reads application.container again and sees a container that a test put
     * in its place.
     */
    private val app get() = application.container

    @Test
    fun unchangedBundleIsKeptAndMarkedFresh() = runBlocking {
        logInAlice()
        app.account.refresh()
        app.account.choose(11)
        // The first refresh loads the account and choose(11) picks a subscription. The refresh
        // after that fetches the subscription's bundle and writes bundle-stamp.
        app.account.refresh()
        val stamp = app.store.read("bundle-stamp")!!
        // Setting at to 1 ms makes the stamp very old, so against a 60 000 ms limit stale returns
        // true.
        app.store.write("bundle-stamp", JSONObject(stamp.toString()).put("at", 1L))
        assertTrue(app.account.stale(60_000))
        app.account.refresh()
        val fresh = app.store.read("bundle-stamp")!!
        // The server's bundle has not changed, so n stays the same while the new time makes the
        // stamp fresh again.
        assertEquals(stamp.getString("n"), fresh.getString("n"))
        assertFalse(app.account.stale(60_000))
        assertEquals(7, app.bundles.profiles().size)
    }

    @Test
    fun staleGenerationWriteIsDropped() {
        val memory = CabinetMemory(app.api)
        val before = app.api.sessionGeneration()
        app.api.acceptSession(JSONObject().put("access_token", "t").put("user", JSONObject().put("id", 1)), app.api.beginAuthentication())
        // before was read ahead of acceptSession, which moves the generation on. An update tied to
        // it therefore returns false and is not applied.
        assertFalse(memory.update(before) { it.copy(message = "late") })
        assertTrue(memory.update { it.copy(message = "current") })
        assertEquals("current", memory.state.value.message)
    }

    @Test
    fun secureStoreSurvivesRestartAndRefusesTamperedRecord() {
        val store = SecureStore(application)
        store.write("session", JSONObject().put("access_token", "secret"))
        val hwid = store.hwid()
        val restarted = SecureStore(application)
        assertEquals("secret", restarted.read("session")!!.getString("access_token"))
        assertEquals(hwid, restarted.hwid())
        val file = File(application.filesDir, "secure-records/session.rec")
        // ISO-8859-1 maps each byte to one char, so the token would be found here if it were
        // written as plain text.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("secret"))
        // Adding 1 to the last byte alters the record on disk. A new SecureStore then reads null
        // for it rather than throwing.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertNull(SecureStore(application).read("session"))
    }
}
