/*
 * Wraps the view model's bot call as a no-argument callback.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

internal class BotAction(
    private val viewModel: PrimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.bot()
    }
}
