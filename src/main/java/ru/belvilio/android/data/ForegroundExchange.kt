/*
 * Runs a suspend block only while the foreground flag is set, returning null otherwise; once
 * started, the block ignores cancellation.
 */
package ru.belvilio.android.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ForegroundExchange {
    @Volatile
    private var active = false

    fun foreground(active: Boolean) {
        this.active = active
    }

    suspend fun <T> complete(block: suspend () -> T): T? {
        if (!active) return null
        return withContext(NonCancellable) { block() }
    }
}
