package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

/**
 * Zero-argument callback that calls bot() on the view model each time.
 */
private class BotAction(
    private val viewModel: PrimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.bot()
    }
}
