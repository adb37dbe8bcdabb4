/*
 * Filters VPN profiles: auto ones always pass; others are hidden by their first outbound's network
 * or an xhttp title.
 */
package ru.belvilio.android.data

object ManualProfileVisibility {
    fun visible(profile: VpnProfile): Boolean {
        if (profile.isAuto) return true
        // Missing keys yield an empty string, which passes the check.
        val network = profile.config
            .optJSONArray("outbounds")
            ?.optJSONObject(0)
            ?.optJSONObject("streamSettings")
            ?.optString("network")
            .orEmpty()
            .trim()
            .lowercase()
        val removed = setOf("xhttp", "splithttp")
        return network !in removed && !profile.title.contains("xhttp", ignoreCase = true)
    }
}
