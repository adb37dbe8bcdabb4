/*
 * Moves the background refresh session onto the IO dispatcher, where it writes the session
 * generation into versionRef.
 */
package ru.belvilio.android

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runBackgroundRefreshOnIo(viewModel: PrimeViewModel, versionRef: Ref.LongRef, force: Boolean) =
    withContext(Dispatchers.IO) {
        runBackgroundRefreshSession(viewModel, versionRef, force)
    }
