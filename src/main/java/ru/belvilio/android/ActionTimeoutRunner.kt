package ru.belvilio.android

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import ru.belvilio.android.data.ApiException

/** Runs the action on IO with a 75 s limit; state is only touched while the operation is still the current work epoch. */
internal suspend fun runActionWithTimeout(operation: Long, viewModel: PrimeViewModel, block: suspend (Long) -> Unit, version: Long) {
    // TimeoutCancellationException extends CancellationException, so it must be caught first.
    // Other cancellations are rethrown rather than shown as errors. Messages, cache reload and
    // clearing busy are skipped once a newer epoch exists, so they cannot overwrite a later
    // operation's state.
    try { withTimeout(75_000L) { runActionOnIo(block, version) } }
    catch (timeout: TimeoutCancellationException) { if (operation == viewModel.workEpoch) viewModel.memory.update { it.copy(message = "Сервер долго не отвечает. Повторите обновление; сохранённые настройки не удалены") } }
    catch (cancelled: CancellationException) { throw cancelled }
    catch (error: Exception) { if (operation == viewModel.workEpoch) viewModel.memory.update { it.copy(message = when (error) { is ApiException -> error.message ?: ""; is IOException -> "Не удалось связаться с сервером. Сохранённая подписка доступна до окончания срока"; else -> "Не удалось выполнить действие. Повторите попытку" }) } }
    finally { if (operation == viewModel.workEpoch) { viewModel.loadCache(); viewModel.memory.update { it.copy(busy = false) } } }
}
