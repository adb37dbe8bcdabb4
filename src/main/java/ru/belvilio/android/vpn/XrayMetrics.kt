/*
 * Extracts the tun inbound's downlink and uplink counters from JSON stats text, returning null
 * unless both are found.
 */
package ru.belvilio.android.vpn

import org.json.JSONObject

object XrayMetrics {
    fun parse(text: String): TunCounters? {
        var down: Long? = null
        var up: Long? = null
        // Walks nested stats objects; keys may hold ">>>"-separated path segments.
        fun visit(obj: JSONObject, path: List<String>, depth: Int) {
            // Nesting deeper than eight levels is ignored.
            if (depth > 8) return
            for (key in obj.keys()) {
                val parts = path + key.split(">>>")
                when (val value = obj.opt(key)) {
                    is JSONObject -> visit(value, parts, depth + 1)
                    else -> {
                        // Keeps only inbound paths under RuntimeProfile.TUN_TAG, e.g. ["inbound",
                        // tag, "traffic", "downlink"] or ["inbound", tag, "uplink"].
                        if (parts.size !in 3..4 || parts[0] != "inbound" || parts[1] != RuntimeProfile.TUN_TAG || (parts.size == 4 && parts[2] != "traffic")) continue
                        // Non-numeric or negative values become null, which clears a counter set
                        // earlier.
                        val number = value?.toString()?.toLongOrNull()?.takeIf { it >= 0 }
                        when (parts.last()) {
                            "downlink" -> down = number
                            "uplink" -> up = number
                        }
                    }
                }
            }
        }
        // Any JSON parsing error yields null.
        return runCatching {
            val root = JSONObject(text)
            // Without a "stats" object, the root itself is searched.
            val stats = root.optJSONObject("stats") ?: root
            visit(stats, emptyList(), 0)
            val downlink = down
            val uplink = up
            if (downlink != null && uplink != null) TunCounters(downlink, uplink) else null
        }.getOrNull()
    }
}
