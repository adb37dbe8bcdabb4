/*
 * Routes an API call over the VPN path when active, else the physical path, retrying once on the
 * physical path after an IOException. The attempt lambda gets a callback to invoke once the
 * request has been sent, which gates retries of non-GET/HEAD methods.
 */
package ru.belvilio.android.data

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.RequestBody
import okio.BufferedSink

object NetworkAttemptPolicy {
    /**
     * Delegates to body but marks it one-shot, so OkHttp does not retransmit it on its own.
     */
    fun oneShot(body: RequestBody): RequestBody =
        object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = body.contentLength()
            override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
            override fun isOneShot() = true
        }

    suspend fun <T> exchange(
        method: String,
        vpnActive: Boolean,
        physicalAvailable: Boolean,
        attempt: suspend (ControlPath, () -> Unit) -> T
    ): T {
        coroutineContext.ensureActive()
        if (!vpnActive && !physicalAvailable) throw IOException("No available network")
        val firstPath = if (vpnActive) ControlPath.VPN else ControlPath.PHYSICAL
        val requestSent = AtomicBoolean(false)
        return try {
            attempt(firstPath) { requestSent.set(true) }
        } catch (firstFailure: IOException) {
            coroutineContext.ensureActive()
            // Fall back to the physical network unless a non-idempotent request may already have been sent.
            val retryable = method.equals("GET", true) || method.equals("HEAD", true)
            // Example: a POST over the VPN fails after sending; requestSent is true, so the first
            // failure is rethrown instead of retried.
            if (!vpnActive || !physicalAvailable || !retryable && requestSent.get()) {
                throw firstFailure
            }
            val fallbackSent = AtomicBoolean(false)
            attempt(ControlPath.PHYSICAL) { fallbackSent.set(true) }
        }
    }
}
