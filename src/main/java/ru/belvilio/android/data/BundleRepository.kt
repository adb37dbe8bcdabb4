/*
 * Stores the server's subscription bundle in a RecordStore under "bundle", keeps a copy per owner
 * and subscription listed in "bundle-cache-index", and tracks changes through a "bundle-stamp"
 * record whose random token "n" shows whether the in-memory copy is still current. replace checks
 * and saves a new bundle, activate switches back to a saved copy, and cached hides a bundle that
 * belongs to another session or account. profiles turns a bundle into VpnProfile items and reuses
 * the result while the same object is current. Every bundle write goes through writeBundle, and
 * the "selection" record is reset to a profile in the new list whenever its id is missing from
 * that list.
 */
package ru.belvilio.android.data

import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import ru.belvilio.android.vpn.RuntimeProfile

class BundleRepository(private val store: RecordStore) {
    /**
     * Last bundle loaded, valid only while the stored stamp token still equals memoStamp.
     */
    private var memoStamp: String? = null
    private var memoBundle: JSONObject? = null
    /**
     * The bundle object that parsed was built from; null forces the next profiles call to parse
     * again.
     */
    private var parsedFor: JSONObject? = null
    private var parsed: List<VpnProfile> = emptyList()

    /**
     * A missing record or blank token gives null, so loadBundle reads the store again.
     */
    private fun stamp(): String? = store.read("bundle-stamp")?.optString("n")?.takeIf(String::isNotBlank)

    /**
     * A new random token is written every time, so any memo keyed on the old token stops matching.
     * With a null bundle the stamp has no owner, sub or etag, so etagFor then returns null.
     */
    private fun writeBundle(bundle: JSONObject?, etag: String? = null) {
        if (bundle == null) store.remove(KEY) else store.write(KEY, bundle)
        val next = UUID.randomUUID().toString()
        val stampJson = JSONObject().put("n", next).put("at", System.currentTimeMillis())
        if (bundle != null) {
            stampJson.put("owner", bundle.optLong("owner_user_id"))
            stampJson.put("sub", bundle.optJSONObject("subscription")?.optLong("id") ?: 0L)
            if (!etag.isNullOrBlank()) stampJson.put("etag", etag)
        }
        store.write("bundle-stamp", stampJson)
        memoStamp = next
        memoBundle = bundle
        parsedFor = null
    }

    /**
     * Example: stamp owner 5, sub 9, etag "x" gives "x" for (5, 9) and null for (5, 10).
     */
    fun etagFor(owner: Long, subscription: Long): String? {
        val s = store.read("bundle-stamp") ?: return null
        val tag = s.optString("etag")
        return tag.takeIf { it.isNotBlank() && s.optLong("owner") == owner && s.optLong("sub") == subscription }
    }

    @Synchronized
    fun confirmFresh() {
        val s = store.read("bundle-stamp") ?: return
        // Only "at" changes, so the memo stays valid while ageMillis starts again from zero; with
        // no stamp this does nothing.
        store.write("bundle-stamp", s.put("at", System.currentTimeMillis()))
    }

    fun ageMillis(): Long {
        val at = store.read("bundle-stamp")?.optLong("at", 0L) ?: 0L
        // A stamp with no "at", such as the one loadBundle creates, counts as infinitely old; a
        // clock that went backwards gives 0.
        return if (at <= 0L) Long.MAX_VALUE else (System.currentTimeMillis() - at).coerceAtLeast(0L)
    }

    private fun loadBundle(): JSONObject? {
        val s = stamp()
        if (s != null && s == memoStamp) return memoBundle
        // A failed read is handled like a missing bundle.
        val bundle = runCatching { store.read(KEY) }.getOrNull()
        if (bundle == null) {
            memoStamp = s
            memoBundle = null
            parsedFor = null
            return null
        }
        // A stored bundle with no stamp gets a token-only stamp, so later calls take the fast path
        // above.
        val stampValue = s ?: UUID.randomUUID().toString().also {
            store.write("bundle-stamp", JSONObject().put("n", it))
        }
        memoStamp = stampValue
        memoBundle = bundle
        parsedFor = null
        return bundle
    }

    // Кэш видим только если владелец совпадает с активной сессией
    // (либо нет ни владельца, ни сессии).
    // Выбранный аккаунт: подписка должна быть из выбранного аккаунта, иначе
    // она не считается загруженной (кэш другого аккаунта не показываем).
    @Synchronized
    fun cached(): JSONObject? {
        val bundle = loadBundle() ?: return null
        val owner = bundle.optLong("owner_user_id")
        val session = store.read("session")?.optJSONObject("user")?.optLong("id") ?: 0L
        val selected = store.read(ACCOUNT_SELECTION)?.optLong("id")?.takeIf { it > 0 }
        // Examples: owner 0 and session 0 are shown; owner 7 and session 7 are shown; owner 7 with
        // session 0, or owner 0 with session 7, are hidden.
        if ((owner != 0L || session != 0L) && (owner <= 0L || session != owner)) return null
        if (selected != null &&
            bundle.optJSONObject("subscription")?.optLong("id") != selected
        ) return null
        return bundle
    }

    // Доступна только активная подписка с ещё не истёкшим сроком.
    fun available(bundle: JSONObject): Boolean {
        if (bundle.optString("availability") != "active") return false
        val sub = bundle.optJSONObject("subscription") ?: return false
        return runCatching {
            // Any failure to parse expires_at counts as not available.
            parseIsoInstant(sub.optString("expires_at")).isAfter(Instant.now())
        }.getOrDefault(false)
    }

    // Профили bundle. Мемоизируется по идентичности JSONObject текущего
    // bundle — каждый новый ответ сервера это новый объект.
    @Synchronized
    fun profiles(bundle: JSONObject = cached() ?: JSONObject()): List<VpnProfile> {
        // With no visible bundle the default is an empty object, which yields an empty list.
        // Missing id, title or config makes org.json throw.
        if (this.parsedFor === bundle) return parsed
        val src = bundle.optJSONArray("profiles") ?: return emptyList()
        val list = (0 until src.length()).map { index ->
            val profile = src.getJSONObject(index)
            VpnProfile(
                id = profile.getString("id"),
                title = profile.getString("title"),
                group = profile.optString("group", "ordinary"),
                isAuto = profile.optBoolean("is_auto"),
                config = profile.getJSONObject("config")
            )
        }
        // Only the current bundle is memoized, so parsing a candidate in replace leaves the memo
        // of the stored bundle in place.
        if (bundle === memoBundle) {
            parsedFor = bundle
            parsed = list
        }
        return list
    }

    @JvmOverloads
    @Synchronized
    fun replace(bundle: JSONObject, etag: String? = null) {
        // All checks run before any write, so a rejected bundle throws IllegalArgumentException
        // and leaves the store unchanged.
        require(bundle.has("subscription") && bundle.has("availability") && bundle.has("profiles")) { "Ответ подписки повреждён" }
        val availability = bundle.getString("availability")
        require(availability in setOf("active", "expired", "blocked", "device_limit", "unavailable"))
        val subscription = bundle.getJSONObject("subscription")
        require(subscription.getLong("id") > 0)
        // The parsed value is not used; the call only rejects an expiry it cannot read.
        parseIsoInstant(subscription.getString("expires_at"))
        val parsed = profiles(bundle)
        require(parsed.map(VpnProfile::id).distinct().size == parsed.size) { "Повторяющиеся профили" }
        parsed.forEach { profile ->
            require(profile.id.isNotBlank() && profile.title.isNotBlank())
            require(profile.group in setOf("ordinary", "lte"))
            RuntimeProfile.validate(profile.config)
        }
        if (bundle.optString("availability") == "active") require(parsed.isNotEmpty()) { "Пустая активная подписка" }
        if (availability != "active") require(parsed.isEmpty()) { "Недоступная подписка содержит профили" }
        // Example: owner 5 and subscription 9 give "bundle-cache-5-9", the same key activate
        // reads.
        val key = "bundle-cache-${bundle.optLong("owner_user_id")}-${subscription.getLong("id")}"
        store.write(key, bundle)
        val index = store.read("bundle-cache-index")
        val keys: JSONArray = index?.optJSONArray("keys") ?: JSONArray()
        val present = (0 until keys.length()).any { keys.getString(it) == key }
        // The key is added at most once, so clear removes each copy a single time.
        if (!present) keys.put(key)
        store.write("bundle-cache-index", JSONObject().put("keys", keys))
        writeBundle(bundle, etag)
        val selected = store.read("selection")?.optString("id")
        // A selection that is missing or not in the new list falls back to the first profile, or
        // to "" when the list is empty.
        if (parsed.none { profile -> profile.id == selected }) {
            store.write("selection", JSONObject().put("id", parsed.firstOrNull()?.id ?: ""))
        }
    }

    fun selected(): VpnProfile? {
        val id = store.read("selection")?.optString("id")
        // If the saved id is gone, the first visible profile is returned instead.
        return profiles().firstOrNull { profile -> profile.id == id } ?: profiles().firstOrNull()
    }

    @Synchronized
    fun select(id: String): Boolean {
        // Only ids from the visible bundle are accepted.
        val ok = profiles().any { profile -> profile.id == id }
        if (ok) store.write("selection", JSONObject().put("id", id))
        return ok
    }

    // Сначала — уже загруженный bundle этого владельца и подписки,
    // затем кэш из общего индекса.
    @Synchronized
    fun activate(owner: Long, subscription: Long): Boolean {
        // A match with the current bundle keeps the stamp, so the stored etag stays valid.
        loadBundle()?.let { bundle ->
            if (bundle.optLong("owner_user_id") == owner &&
                bundle.optJSONObject("subscription")?.optLong("id") == subscription
            ) {
                val selected = store.read("selection")?.optString("id")
                if (profiles(bundle).none { profile -> profile.id == selected }) {
                    store.write("selection", JSONObject().put("id", profiles(bundle).firstOrNull()?.id ?: ""))
                }
                return true
            }
        }
        val cached = store.read("bundle-cache-$owner-$subscription") ?: return false
        // The saved copy's own owner and subscription are checked again before it is used.
        if (cached.optLong("owner_user_id") != owner ||
            cached.optJSONObject("subscription")?.optLong("id") != subscription
        ) return false
        // No etag is passed, so etagFor returns null until the next replace.
        writeBundle(cached)
        val selected = store.read("selection")?.optString("id")
        if (profiles(cached).none { profile -> profile.id == selected }) {
            store.write("selection", JSONObject().put("id", profiles(cached).firstOrNull()?.id ?: ""))
        }
        return true
    }

    @Synchronized
    fun clear() {
        store.read("bundle-cache-index")?.optJSONArray("keys")?.let { keys ->
            repeat(keys.length()) { store.remove(keys.getString(it)) }
        }
        store.remove("bundle-cache-index")
        // Runs after the indexed copies are removed, and writes a stamp with no owner so that no
        // etag is left.
        writeBundle(null)
        store.remove("selection")
        store.remove("last-working")
    }

    private companion object {
        const val KEY = "bundle"
        const val ACCOUNT_SELECTION = "account-selection"
    }
}
