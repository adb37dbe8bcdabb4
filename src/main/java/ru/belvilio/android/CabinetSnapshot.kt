/*
 * Builds a CabinetState from locally stored data: the cached account, the bundle of the selected
 * account, the saved server selection, and stored order and login records.
 */
package ru.belvilio.android

import org.json.JSONObject
import ru.belvilio.android.data.DeviceLimitPolicy

internal suspend fun PrimeViewModel.cabinetSnapshot(version: Long): CabinetState {
    val cachedAccount = app.account.cached()
    val activeAccount = app.account.selected()
    // With no selected account the bundle stays null, so availability becomes
    // "choose_subscription".
    val cachedBundle = activeAccount?.let {
        app.bundles.cached()
    }
    // An empty object lets profiles be read even when there is no bundle.
    val source = cachedBundle ?: JSONObject()
    val cachedProfiles = app.bundles.profiles(source)
    val savedSelection = app.store.read("selection")
    val selectedServer = savedSelection?.optString("id")
    val hasSession = app.api.session() != null
    val selectedAccount = DeviceLimitPolicy.withAuthoritativeCounts(activeAccount, cachedBundle)
    // For selectedId, a saved id that matches a profile wins; otherwise the first profile's id is
    // used, or "" when there are no profiles.
    return CabinetState(
        loggedIn = hasSession,
        account = cachedAccount,
        subscription = selectedAccount,
        profiles = cachedProfiles,
        selectedId = cachedProfiles.firstOrNull { it.id == selectedServer }?.id ?: cachedProfiles.firstOrNull()?.id ?: "",
        available = cachedBundle?.let { app.bundles.available(it) } == true,
        availability = cachedBundle?.optString("availability") ?: if (activeAccount == null) "choose_subscription" else "not_loaded",
        pendingOrder = app.store.read("pending-order"),
        waitingTelegram = app.store.read("telegram-login") != null,
        sessionVersion = version,
        loginRequest = app.store.read("telegram-login")
    )
}
