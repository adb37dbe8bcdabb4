/*
 * Due only with a session and a 15-minute (900,000 ms) staleness check.
 */
package ru.belvilio.android

internal suspend fun PrimeViewModel.isRefreshDue(): Boolean = app.api.session() != null && app.account.stale(15 * 60 * 1000L)
