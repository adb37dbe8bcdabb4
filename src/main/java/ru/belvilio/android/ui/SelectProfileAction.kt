/*
 * Selects the profile by its id in the view model, then calls back, in that order.
 */
package ru.belvilio.android.ui

import ru.belvilio.android.PrimeViewModel
import ru.belvilio.android.data.VpnProfile

internal class SelectProfileAction(
    private val model: PrimeViewModel,
    private val profile: VpnProfile,
    private val back: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.selectProfile(profile.id)
        back()
    }
}
