/*
 * Asks the API for the latest release for one ABI and turns it into an update offer for the
 * installed version code. The last check time and one dismissed version code persist in a
 * RecordStore. The mutex makes each check's throttle read, request and timestamp write finish
 * before the next check starts.
 */
package ru.belvilio.android.data

import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class AppUpdates(
    private val api: AndroidApi,
    private val store: RecordStore,
    private val installed: Int,
    private val abi: String,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val gate = Mutex()

    suspend fun check(manual: Boolean = false): UpdateCheck? = gate.withLock {
        val now = clock()
        // With a check stored an hour ago, now - previous is 3,600,000, inside 0 until 21,600,000,
        // so check returns null. A clock set back gives a negative difference, and the check
        // proceeds.
        val previous = store.read(CHECK_KEY)?.optLong("checked_at")
        // Automatic checks run at most once per CHECK_MS; manual checks always go through.
        if (!manual && previous != null && now - previous in 0 until CHECK_MS) return null
        val body = api.request("GET", "/updates/latest/$abi", null, false)
        val missing = !body.has("release")
        val explicitNull = body.isNull("release")
        // A missing release key, or a non-null release that parse rejects even against installed
        // version 0, throws before the timestamp is written, so throttling does not start.
        if (missing || (!explicitNull && UpdatePolicy.parse(body.optJSONObject("release"), 0, abi) == null)) {
            throw IOException("Invalid release metadata")
        }
        val update = UpdatePolicy.parse(body.optJSONObject("release"), installed, abi)
        store.write(CHECK_KEY, JSONObject().put("checked_at", now))
        val dismissed = store.read(DISMISSED_KEY)?.optInt("version_code")
        // A null result means throttled, while UpdateCheck(null) means nothing to offer. Manual
        // checks still show a dismissed version.
        return@withLock UpdateCheck(update?.takeUnless { !manual && it.versionCode == dismissed })
    }

    fun dismiss(versionCode: Int) {
        store.write(DISMISSED_KEY, JSONObject().put("version_code", versionCode))
    }

    private companion object {
        const val CHECK_MS = 6L * 60 * 60 * 1_000
        const val CHECK_KEY = "app-update-check"
        const val DISMISSED_KEY = "app-update-dismissed"
    }
}
