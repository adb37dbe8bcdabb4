/*
 * Wraps the view model's logout call as a no-argument callback.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

internal class LogoutAction(
    private val viewModel: PrimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
