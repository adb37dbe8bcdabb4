/*
 * Wraps the view model's refresh call as a no-argument callback.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

internal class RefreshAction(
    private val viewModel: PrimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
