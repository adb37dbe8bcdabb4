/*
 * Turns an OkHttp Call into a suspending call: it enqueues the request, returns read's result or
 * throws the failure, and cancels the request when the coroutine is cancelled.
 */
package ru.belvilio.android.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal suspend fun <T> Call.awaitResult(read: (Response) -> T) = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // use closes the response even when read throws; isActive stops a resume after
                // cancellation.
                response.use { if (continuation.isActive) continuation.resume(read(it)) }
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    })
}
