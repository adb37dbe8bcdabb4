/*
 * Runs a blocking resolver on a two-thread daemon pool with a 16-slot queue, and caps the caller's
 * wait with a timeout. The worker resumes the suspended coroutine with the addresses or the error.
 * Cancellation or timeout cancels and dequeues the task. A timeout yields an empty list.
 */
package ru.belvilio.android.data

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object BoundedDnsLookup {
    // Small fixed pool with a bounded queue so blocking DNS calls cannot pile up.
    private val workers = ThreadPoolExecutor(
        2,
        2,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(16),
        { Thread(it, "prime-api-dns").apply { isDaemon = true } }
    ).apply {
        // Idle core threads exit after 30 seconds, so an unused pool keeps no threads.
        allowCoreThreadTimeOut(true)
    }

    suspend fun lookup(
        timeoutMillis: Long = 2_500L,
        resolve: () -> List<InetAddress>
    ): List<InetAddress> = withTimeoutOrNull(timeoutMillis) {
        suspendCancellableCoroutine { continuation ->
            val task = FutureTask {
                try {
                    val addresses = resolve()
                    // The timeout may already have cancelled the coroutine, so the result is then
                    // dropped.
                    if (continuation.isActive) continuation.resume(addresses)
                } catch (error: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
            continuation.invokeOnCancellation {
                // cancel(true) interrupts a running worker, and remove frees the queue slot of a
                // task not yet started.
                task.cancel(true)
                workers.remove(task)
            }
            try {
                workers.execute(task)
            } catch (rejected: RejectedExecutionException) {
                // Rejection happens when both threads are busy and all 16 queue slots are full.
                task.cancel(false)
                if (continuation.isActive) {
                    continuation.resumeWithException(UnknownHostException("DNS busy"))
                }
            }
        }
    }.orEmpty()
}
