/*
 * Immutable snapshot of the cabinet screen. Its defaults describe a logged-out, empty, not-busy
 * state with availability "unavailable".
 */
package ru.belvilio.android

import org.json.JSONObject
import ru.belvilio.android.data.VpnProfile

/**
 * sessionVersion holds the API session generation that CabinetMemory recorded when it last reset
 * this state.
 */
data class CabinetState(
    val loggedIn: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",
    val account: JSONObject? = null,
    val subscription: JSONObject? = null,
    val profiles: List<VpnProfile> = emptyList(),
    val selectedId: String = "",
    val available: Boolean = false,
    val availability: String = "unavailable",
    val support: JSONObject? = null,
    val pendingOrder: JSONObject? = null,
    val waitingTelegram: Boolean = false,
    val supportDraft: String = "",
    val sessionVersion: Long = 0,
    val refreshing: Boolean = false,
    val loginRequest: JSONObject? = null,
)
