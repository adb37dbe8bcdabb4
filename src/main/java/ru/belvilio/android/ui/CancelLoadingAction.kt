/*
 * Wraps the view model's cancel-loading call as a no-argument callback, forwarding each
 * invocation.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

internal class CancelLoadingAction(
    private val viewModel: PrimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelLoading()
    }
}
