/*
 * Passes a profile id straight to the view model's vpn connect call.
 */
package ru.belvilio.android

internal fun PrimeViewModel.connectProfile(id: String) = vpn.connect(id)
