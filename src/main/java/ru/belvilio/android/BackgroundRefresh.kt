/*
 * Runs a background refresh under a 75-second limit and, whatever the outcome, reloads the cache
 * and clears the refreshing flag. Error and timeout messages reach the user only when the refresh
 * was forced.
 */
package ru.belvilio.android

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import ru.belvilio.android.data.ApiException

internal suspend fun PrimeViewModel.runBackgroundRefresh(force: Boolean) {
    val versionRef = Ref.LongRef()
    fun stopLoading() {
        loadCache()
        memory.update { it.copy(refreshing = false) }
    }
    try {
        withTimeout(75_000L) {
            runBackgroundRefreshOnIo(this@runBackgroundRefresh, versionRef, force)
        }
    } catch (throwable: TimeoutCancellationException) {
        // This catch must stay before the CancellationException one, since
        // TimeoutCancellationException is a subclass of it and would otherwise be rethrown instead
        // of reported.
        if (force) memory.update { it.copy(message = "Сервер долго не отвечает. Сохранённые серверы доступны") }
    } catch (throwable: CancellationException) {
        // Rethrowing keeps real coroutine cancellation propagating instead of being shown as a
        // failed refresh.
        throw throwable
    } catch (throwable: Exception) {
        // An ApiException message is shown as is, or as an empty string when it has none.
        if (force) memory.update {
            it.copy(message = when (throwable) {
                is ApiException -> throwable.message ?: ""
                is IOException -> "Не удалось связаться с сервером. Сохранённая подписка доступна до окончания срока"
                else -> "Не удалось обновить подписку. Повторите попытку"
            })
        }
    } finally {
        // Runs on success, error, timeout and cancellation, so refreshing is always cleared.
        stopLoading()
    }
}
