/*
 * Wraps the view model's cancel-balance-confirmation call as a no-argument callback, forwarding
 * each invocation.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

internal class CancelBalanceConfirmationAction(
    private val viewModel: PrimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelBalanceConfirmation()
    }
}
