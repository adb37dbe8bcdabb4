package ru.belvilio.android.data

import org.json.JSONObject

/**
 * One server of the bundle; group is "ordinary" or "lte", config is the profile's core JSON.
 */
data class VpnProfile(val id: String, val title: String, val group: String, val isAuto: Boolean, val config: JSONObject)
