/*
 * Carries one VPN status snapshot and converts it to and from a flat JSON object whose keys match
 * the field names, which lets the service pass it to the controller as text.
 */
package ru.belvilio.android.vpn

import org.json.JSONObject

data class VpnState(
    val phase: VpnPhase = VpnPhase.DISCONNECTED,
    val profileId: String = "",
    val title: String = "",
    val message: String = "",
    val since: Long = 0,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val rxRate: Long = 0,
    val txRate: Long = 0,
    val latencyMs: Long = 0,
) {
    fun json(): String = JSONObject()
        .put("phase", phase.name)
        .put("profileId", profileId)
        .put("title", title)
        .put("message", message)
        .put("since", since)
        .put("rxBytes", rxBytes)
        .put("txBytes", txBytes)
        .put("rxRate", rxRate)
        .put("txRate", txRate)
        .put("latencyMs", latencyMs)
        .toString()

    companion object {
        // Only phase is required: getString throws if it is missing, and valueOf throws for
        // unknown names; every other field falls back to an empty string or 0, so
        // {"phase":"CONNECTED"} parses as CONNECTED with all counters zero.
        fun parse(text: String): VpnState {
            val root = JSONObject(text)
            return VpnState(
                VpnPhase.valueOf(root.getString("phase")),
                root.optString("profileId"),
                root.optString("title"),
                root.optString("message"),
                root.optLong("since"),
                root.optLong("rxBytes"),
                root.optLong("txBytes"),
                root.optLong("rxRate"),
                root.optLong("txRate"),
                root.optLong("latencyMs"),
            )
        }
    }
}
