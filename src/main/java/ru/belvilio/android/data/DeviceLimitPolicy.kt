/*
 * Turns subscription JSON into device-usage text, a device-limit notice and a bot link for
 * managing devices. withAuthoritativeCounts merges fresher counts from a bundle into a copy of the
 * selected subscription. usageText and notice can then read the counts from that copy.
 */
package ru.belvilio.android.data

import java.net.URI
import org.json.JSONObject

object DeviceLimitPolicy {
    fun usageText(subscription: JSONObject?): String =
        if (subscription == null) "Подписка не выбрана" else {
            val used = subscription.optInt("used_devices", -1)
            val max = subscription.optInt("max_devices", -1)
            // Counts are shown only when both are present, max is positive and the source is not
            // marked unavailable; e.g. used 2 and max 5 give "2 из 5 устройств".
            if (subscription.optString("used_devices_source") != "remnawave_unavailable" && used >= 0 && max > 0) {
                "$used из $max устройств"
            } else {
                "Количество устройств временно недоступно"
            }
        }

    fun notice(
        availability: String,
        subscription: JSONObject?,
        maximum: Int = 100,
    ): DeviceLimitNotice? {
        if (availability != "device_limit" || subscription == null) return null
        val used = subscription.optInt("used_devices", -1)
        val max = subscription.optInt("max_devices", -1)
        val usage = if (used >= 0 && max > 0) "Занято $used из $max мест. " else ""
        // Buying is offered only for active subscriptions below the cap; with the default 100, max
        // 99 allows it but max 100 does not.
        val canBuy = max in 1..<maximum && subscription.optString("status") == "active"
        val action = if (canBuy) {
            "отвяжите ненужное устройство или докупите дополнительные места."
        } else {
            "отвяжите ненужное устройство."
        }
        return DeviceLimitNotice("${usage}Чтобы подключить это приложение, $action", canBuy)
    }

    fun managementUrl(botUrl: String, subscriptionId: Long): String? {
        if (subscriptionId <= 0) return null
        val uri = runCatching { URI(botUrl.trim()) }.getOrNull() ?: return null
        if (
            uri.scheme != "https" ||
            !uri.host.equals("t.me", ignoreCase = true) ||
            uri.userInfo != null ||
            uri.port != -1 ||
            uri.rawQuery != null ||
            uri.fragment != null ||
            !Regex("/[A-Za-z0-9_]{5,32}").matches(uri.rawPath)
        ) return null
        return "$uri?start=devices_$subscriptionId"
    }

    fun withAuthoritativeCounts(
        selected: JSONObject?,
        bundle: JSONObject?,
    ): JSONObject? {
        if (selected == null) return null
        // The copy goes through a string round-trip so the caller's object is never changed, and
        // every non-null input yields this copy.
        val merged = JSONObject(selected.toString())
        val refreshed = bundle?.optJSONObject("subscription") ?: return merged
        // Counts are taken only from a subscription with the same id, in an active or
        // device-limited bundle, with the expected source, a positive max and a non-negative used
        // count.
        if (
            bundle.optString("availability") !in setOf("active", "device_limit") ||
            refreshed.optLong("id") != selected.optLong("id") ||
            refreshed.optString("used_devices_source") != "remnawave" ||
            refreshed.optInt("max_devices") <= 0 ||
            refreshed.optInt("used_devices", -1) < 0
        ) return merged
        merged
            .put("used_devices", refreshed.getInt("used_devices"))
            .put("max_devices", refreshed.getInt("max_devices"))
            .put("used_devices_source", "remnawave")
        return merged
    }
}
