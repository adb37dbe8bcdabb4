/*
 * Does nothing without an API session; otherwise it stores the session generation in versionRef,
 * marks refreshing under that generation, then refreshes the account.
 */
package ru.belvilio.android

import kotlin.jvm.internal.Ref

internal suspend fun runBackgroundRefreshSession(viewModel: PrimeViewModel, versionRef: Ref.LongRef, force: Boolean) {
    if (viewModel.app.api.session() == null) return
    versionRef.element = viewModel.app.api.sessionGeneration()
    viewModel.memory.update(versionRef.element) { it.copy(refreshing = true) }
    viewModel.app.account.refresh(force)
}
