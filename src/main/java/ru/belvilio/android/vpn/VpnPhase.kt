package ru.belvilio.android.vpn

/**
 * DISCONNECTED is the default phase; the controller reports every local failure as ERROR.
 */
enum class VpnPhase { DISCONNECTED, CONNECTING, CHECKING, CONNECTED, RECOVERING, ERROR }
