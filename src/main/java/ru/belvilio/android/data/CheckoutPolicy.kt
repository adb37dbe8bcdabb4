/*
 * Builds checkout request JSON. A renewal target is kept only when the chosen id matches a listed,
 * non-deleted subscription. The body adds renew_subscription_id only for a positive id.
 */
package ru.belvilio.android.data

import org.json.JSONObject

object CheckoutPolicy {
    fun renewalTarget(subscriptions: List<JSONObject>, chosenId: Long?): Long? =
        chosenId?.takeIf { id ->
            subscriptions.any { it.optLong("id") == id && it.optString("status") != "deleted" }
        }

    fun body(tariff: String, method: String, devices: Int, renewalId: Long?): JSONObject =
        JSONObject()
            .put("tariff_code", tariff)
            .put("payment_method", method)
            .put("device_count", devices)
            .apply { renewalId?.let { require(it > 0L); put("renew_subscription_id", it) } }
}
