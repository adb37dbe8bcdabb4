/*
 * Reloads cached state and then restarts polling, one after the other.
 */
package ru.belvilio.android

internal fun PrimeViewModel.tvLoginResume() {
    loadCache()
    restartPolling()
}
