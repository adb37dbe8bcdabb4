/*
 * Keeps the signed-in user's account and chosen subscription in a record store and keeps the
 * bundle repository in step with them. A selection version, guarded by selectionLock, is bumped
 * whenever the selection changes or is cleared. refresh reads it before its network calls and
 * writes results only if it is unchanged, so a choose or clear made meanwhile wins. The update
 * mutex lets only one refresh run at a time, and store and bundle writes run inside
 * api.withSession for the session generation read at the start.
 */
package ru.belvilio.android.data

import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class AccountRepository(
    val api: AndroidApi,
    private val store: RecordStore,
    val bundles: BundleRepository,
) {
    private val selectionLock = Any()
    private var selectionVersion = 0L
    private val update = Mutex()

    /**
     * The stored account is returned only while its user id matches the current session's user, so
     * another user's account reads as null.
     */
    fun cached(): JSONObject? = store.read("account")?.takeIf { it.optJSONObject("user")?.optLong("id") == api.session()?.optJSONObject("user")?.optLong("id") }
    /**
     * A selection counts only when confirmed and positive; optLong gives 0 for a missing id, which
     * is filtered out.
     */
    fun selectedId(): Long? = store.read("account-selection")?.takeIf { it.optBoolean("confirmed") }?.optLong("id")?.takeIf { it > 0 }
    fun selected(): JSONObject? = cached()?.let { account ->
        val id = selectedId() ?: return null
        account.objects("subscriptions").firstOrNull { it.optLong("id") == id }
    }

    fun choose(id: Long) {
        api.withSession(api.sessionGeneration()) {
            synchronized(selectionLock) {
                require(cached()?.objects("subscriptions")?.any { it.getLong("id") == id } == true)
                chooseLocked(id)
            }
        }
    }

    private fun chooseLocked(id: Long) {
        if (selectedId() != id) {
            // Bumping the version makes any refresh already in flight drop its result for the old
            // selection.
            selectionVersion++
            store.write("account-selection", JSONObject().put("id", id).put("confirmed", true))
        }
        // Activation runs even when the id is unchanged; the session must exist here, or the
        // non-null assertion throws.
        bundles.activate(api.session()!!.getJSONObject("user").getLong("id"), id)
    }

    fun stale(maxAgeMillis: Long): Boolean = bundles.ageMillis() > maxAgeMillis

    suspend fun refresh(force: Boolean = false): JSONObject = update.withLock {
        val generation = api.sessionGeneration()
        val initialSelectionVersion = synchronized(selectionLock) { selectionVersion }
        val account = api.request("GET", "/account")
        val ownerUserId = account.getJSONObject("user").getLong("id")
        val selection = api.withSession(generation) {
            synchronized(selectionLock) {
                // A choose or clear happened during GET /account, so nothing is stored and refresh
                // returns the fetched account as is.
                if (selectionVersion != initialSelectionVersion) return@withSession null
                val sessionUserId = api.session()?.getJSONObject("user")?.getLong("id")
                    ?: throw ApiException(401)
                if (sessionUserId != ownerUserId) throw ApiException(401)
                val subscriptions = account.objects("subscriptions")
                store.write("account", account)
                // The old selection is kept if the new subscription list still has it, and the
                // current version is captured for the later checks.
                selectedId()?.takeIf { current -> subscriptions.any { it.getLong("id") == current } }?.let { selected ->
                    chooseLocked(selected)
                    return@withSession Triple(selected, selectionVersion, subscriptions.first { it.getLong("id") == selected })
                }
                // The old selection is absent or gone from the list, so the selection and bundles
                // are dropped.
                selectionVersion++
                bundles.clear()
                store.remove("account-selection")
                null
            }
        } ?: return@withLock account
        val (subscriptionId, subscriptionSelectionVersion, subscription) = selection
        // Timestamps without a zone are taken as UTC
        val expires = subscription.getString("expires_at").let { if (it.endsWith("Z") || it.matches(Regex(""".*[+-]\d\d:\d\d$"""))) it else "${it}Z" }
        val expired = !parseIsoInstant(expires).isAfter(Instant.now())
        // Inactive or expired subscriptions get a local bundle with no profiles and no etag,
        // marked expired or blocked; others are fetched with the stored etag, giving null when no
        // body comes back.
        val fetch: Pair<JSONObject, String?>? = when {
            subscription.optString("status") != "active" || expired -> JSONObject()
                .put("owner_user_id", ownerUserId).put("subscription", JSONObject(subscription.toString()).put("expires_at", expires))
                .put("availability", if (expired || subscription.optString("status") == "expired") "expired" else "blocked").put("profiles", JSONArray()) to null
            else -> api.fetchIfChanged("/subscriptions/$subscriptionId/bundle", bundles.etagFor(ownerUserId, subscriptionId), force)
                .let { fetched -> fetched.body?.put("owner_user_id", ownerUserId)?.let { it to fetched.etag } }
        }
        if (fetch == null) {
            api.withSession(generation) { synchronized(selectionLock) {
                // With no new body, the bundle is only marked fresh if the same subscription is
                // still selected.
                if (selectionVersion == subscriptionSelectionVersion && selectedId() == subscriptionId) bundles.confirmFresh()
            } }
            return@withLock account
        }
        val (json, etag) = fetch
        require(json.getJSONObject("subscription").getLong("id") == subscriptionId) { "Subscription mismatch" }
        api.withSession(generation) { synchronized(selectionLock) {
            if (selectionVersion == subscriptionSelectionVersion && selectedId() == subscriptionId) bundles.replace(json, etag)
        } }
        account
    }

    suspend fun blockDevice(deviceId: Long): JSONObject {
        require(deviceId > 0)
        val subscriptionId = selectedId() ?: error("Select subscription")
        val result = api.request("POST", "/subscriptions/$subscriptionId/devices/$deviceId/block", JSONObject())
        // The account is reloaded after blocking, but the block response is what is returned.
        refresh()
        return result
    }

    fun clear() = synchronized(selectionLock) {
        // Bumping the version stops a running refresh from writing the cleared data back.
        selectionVersion++
        bundles.clear()
        listOf("account", "account-selection", "pending-order", "telegram-login").forEach(store::remove)
    }
}
