/*
 * Filters the payment catalog for subscriptions and device purchases, and prices a tariff per
 * method.
 */
package ru.belvilio.android.data

import org.json.JSONObject

object PaymentPolicy {
    fun subscriptionMethods(catalog: JSONObject, tariff: JSONObject): List<JSONObject> =
        catalog.objects("payment_methods").filter { method ->
            val code = method.optString("code")
            // Balance qualifies whenever a quote for two devices exists, even if the tariff does
            // not list it.
            if (code == "balance") return@filter quote(tariff, code, 2) != null
            if (code == "telegram_stars") return@filter false
            tariff.objects("payment_methods").any { it.optString("code") == code }
        }

    fun deviceMethods(catalog: JSONObject): List<JSONObject> =
        catalog.objects("payment_methods").filter { method ->
            method.optString("code") in setOf("sbp", "card_ru")
        }

    fun quote(tariff: JSONObject, method: String, devices: Int): PaymentQuote? {
        val amount = if (method == "crypto_pay") {
            tariff.optString("price_crypto")
        } else {
            // Example: devices 3 with no "3" key gives blank, so price_rub is used instead.
            tariff.optJSONObject("device_prices_rub")
                ?.optString(devices.toString())
                .orEmpty()
                .ifBlank { tariff.optString("price_rub") }
        }
        // Non-numeric or negative amounts give null; crypto_pay is priced in USDT, everything else
        // in RUB.
        return amount.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }?.let {
            PaymentQuote(amount, if (method == "crypto_pay") "USDT" else "RUB")
        }
    }
}
