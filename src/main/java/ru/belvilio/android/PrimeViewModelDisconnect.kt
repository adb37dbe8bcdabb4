/*
 * Hands disconnecting straight to the view model's vpn object and returns its result.
 */
package ru.belvilio.android

internal fun PrimeViewModel.disconnectVpn() = vpn.disconnect()
