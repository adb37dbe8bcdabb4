/*
 * Wraps the view model's confirm-balance call as a no-argument callback, forwarding each
 * invocation.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

internal class ConfirmBalanceAction(
    private val viewModel: PrimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmBalance()
    }
}
