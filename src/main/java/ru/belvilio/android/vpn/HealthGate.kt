/*
 * Retries a health check against a deadline on a monotonic clock, and runs the three tunnel checks
 * in a fixed order, where the first failure stops the later checks.
 */
package ru.belvilio.android.vpn

/** Finite, monotonic patience for health conditions that have not yet recovered. */
internal object HealthGate {
    fun retryWithin(
        patienceMillis: Long,
        pauseMillis: Long = 500L,
        now: () -> Long = System::nanoTime,
        sleep: (Long) -> Unit = Thread::sleep,
        check: () -> Unit,
    ) {
        val deadline = now() + patienceMillis * 1_000_000L
        while (true) {
            try {
                check()
                return
            } catch (error: IllegalStateException) {
                // Only IllegalStateException is retried, and other errors escape at once. The
                // check always runs at least once, and the last failure is rethrown after the
                // deadline.
                if (now() >= deadline) throw error
                sleep(pauseMillis)
            }
        }
    }

    fun verify(
        proxyHttps: () -> Unit,
        tunDns: () -> Unit,
        tunHttps: () -> Unit,
    ) {
        proxyHttps()
        tunDns()
        tunHttps()
    }
}
