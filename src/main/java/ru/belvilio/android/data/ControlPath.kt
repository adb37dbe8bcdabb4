/*
 * Two-value choice between a VPN control path and a physical one.
 */
package ru.belvilio.android.data

enum class ControlPath { VPN, PHYSICAL }
