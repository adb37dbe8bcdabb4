/*
 * Runs the update check on the IO dispatcher and returns its result, possibly null.
 */
package ru.belvilio.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.belvilio.android.data.UpdateCheck

internal suspend fun PrimeViewModel.checkUpdateResult(manual: Boolean): UpdateCheck? = withContext(Dispatchers.IO) { appUpdates.check(manual = manual) }
