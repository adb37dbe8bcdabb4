/*
 * Sends one API call to up to three distinct candidate addresses in turn and returns the first
 * result that throws no IOException. All attempts share one deadline, and reaching it becomes a
 * SocketTimeoutException. An attempt calls markHeadersStarted once its headers are sent, which
 * also calls headersStarted.
 */
package ru.belvilio.android.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal object AddressAttemptPolicy {
    suspend fun <A, T> exchange(
        method: String,
        candidates: suspend () -> List<A>,
        headersStarted: () -> Unit = {},
        timeoutMillis: Long = 35_000L,
        attempt: suspend (address: A, markHeadersStarted: () -> Unit) -> T,
    ): T = try {
        withTimeout(timeoutMillis) {
            val headers = AtomicBoolean(false)
            // Only GET and HEAD, compared ignoring case, may be retried after headers were sent.
            val replaySafe = method.equals("GET", true) || method.equals("HEAD", true)
            var failure: IOException? = null
            for (address in candidates().distinct().take(3)) {
                currentCoroutineContext().ensureActive()
                try {
                    return@withTimeout attempt(address) {
                        headers.set(true)
                        headersStarted()
                    }
                } catch (error: IOException) {
                    failure = error
                    currentCoroutineContext().ensureActive()
                    // A non-idempotent request that already reached the server must not be sent again
                    if (!replaySafe && headers.get()) break
                }
            }
            // Rethrows the last IOException, or UnknownHostException when no candidate was tried.
            throw failure ?: UnknownHostException("No API address")
        }
    } catch (cause: TimeoutCancellationException) {
        // Rethrows if the caller itself was cancelled, so only this deadline becomes a socket
        // timeout.
        currentCoroutineContext().ensureActive()
        throw SocketTimeoutException("API network deadline exceeded").apply { initCause(cause) }
    }
}
