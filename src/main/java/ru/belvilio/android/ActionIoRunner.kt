/*
 * Runs the action block on the IO dispatcher and suspends the caller until the block finishes.
 */
package ru.belvilio.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runActionOnIo(block: suspend (Long) -> Unit, version: Long) =
    withContext(Dispatchers.IO) {
        invokeActionBlock(block, version)
    }
