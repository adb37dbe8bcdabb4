/*
 * Wraps the view model's dismissUpdate call as a no-argument callback.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel

internal class DismissUpdateAction(private val viewModel: PrimeViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissUpdate()
}
