package ru.belvilio.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PrimeViewModel.readCacheAndApply(ticket: Long, version: Long) {
    try {
        // The cache is read on the IO dispatcher so the caller's thread is not blocked by storage
        // access.
        val snapshot = withContext(Dispatchers.IO) { cabinetSnapshot(version) }
        // A newer cache load has started since this one; drop the stale snapshot.
        if (ticket == cacheEpoch.get()) memory.update(version) {
            it.copy(loggedIn = snapshot.loggedIn, account = snapshot.account, subscription = snapshot.subscription, profiles = snapshot.profiles, selectedId = snapshot.selectedId, available = snapshot.available, availability = snapshot.availability, pendingOrder = snapshot.pendingOrder, waitingTelegram = snapshot.waitingTelegram, sessionVersion = version, loginRequest = snapshot.loginRequest)
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation propagates instead of falling into the generic handler below.
        throw cancelled
    } catch (_: Exception) {
        // Like the success path, a failure of a load that a newer one has replaced is dropped.
        if (ticket == cacheEpoch.get()) memory.update(version) { it.copy(message = "Не удалось прочитать сохранённые данные. Повторите вход") }
    }
}
