package ru.belvilio.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import ru.belvilio.android.data.ApiException

/**
 * Sends the pending revocations, then refreshes the account and the selected bundle while a
 * session exists. A refused or unreachable server ends the run in retry, so the backoff applies.
 */
class SubscriptionRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = (applicationContext as PrimeApplication).container
        fun pending() = app.store.read("pending-revocations")?.optJSONArray("tokens") ?: JSONArray()
        return try {
            val tokens = pending()
            for (index in 0 until tokens.length()) {
                val token = tokens.getString(index)
                app.api.request("POST", "/auth/logout", JSONObject().put("access_token", token), false)
                // Re-read, so a token queued by a logout meanwhile is kept.
                val left = pending()
                val kept = JSONArray((0 until left.length()).map(left::getString).filter { it != token })
                if (kept.length() == 0) app.store.remove("pending-revocations") else app.store.write("pending-revocations", JSONObject().put("tokens", kept))
            }
            if (app.api.session() != null) app.account.refresh()
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: ApiException) {
            Result.retry()
        } catch (_: IOException) {
            Result.retry()
        }
    }
}
