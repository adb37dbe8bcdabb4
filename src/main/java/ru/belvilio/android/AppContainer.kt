/*
 * Builds the app's shared data objects once and schedules its background work. A secure store
 * supplies the hwid and backs the bundle cache. AndroidApi gets the store, the hwid, an HTTP
 * transport and two callbacks: one queues revocation work, and the other wipes local account data.
 * The account repository then sits on top of the API, the store and the bundles. Both scheduling
 * methods enqueue SubscriptionRefreshWorker.
 */
package ru.belvilio.android

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import ru.belvilio.android.data.AccountRepository
import ru.belvilio.android.data.AndroidApi
import ru.belvilio.android.data.BundleRepository
import ru.belvilio.android.data.HttpApiTransport
import ru.belvilio.android.data.SecureStore

class AppContainer(val application: Application) {
    val store = SecureStore(application)
    val hwid = store.hwid()
    val bundles = BundleRepository(store)
    /**
     * The API base URL comes from the system property "ru.belvilio.android.apiBase", and falls
     * back to BuildConfig.API_BASE when that property is not set.
     */
    val api = AndroidApi(
        store,
        hwid,
        HttpApiTransport(application, System.getProperty("ru.belvilio.android.apiBase", BuildConfig.API_BASE)),
        {
            scheduleRevocations()
        },
        {
            // Clears cached bundles, removes the stored account, selection, pending order and
            // Telegram login records, then keeps "vpn-desired" present but with enabled set to
            // false.
            bundles.clear()
            listOf("account", "account-selection", "pending-order", "telegram-login")
                .forEach(store::remove)
            store.write("vpn-desired", JSONObject().put("enabled", false))
        },
    )
    val account = AccountRepository(api, store, bundles)

    fun scheduleRevocations() {
        // With no "pending-revocations" record there is nothing to send, so no job is queued.
        if (store.read("pending-revocations") == null) return
        // KEEP leaves an already queued job with this name in place and drops the new request. The
        // job needs a network connection and retries with exponential backoff starting at 30
        // seconds.
        WorkManager.getInstance(application).enqueueUniqueWork(
            "primevpn-revocations",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(SubscriptionRefreshWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    fun scheduleRefresh() {
        scheduleRevocations()
        // KEEP keeps an existing hourly schedule, so repeated calls do not restart its 60-minute
        // period.
        WorkManager.getInstance(application).enqueueUniquePeriodicWork(
            "primevpn-subscription",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SubscriptionRefreshWorker::class.java, 60, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }
}
