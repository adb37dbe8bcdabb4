/*
 * Sends a device purchase request for the selected subscription, then hands the returned invoice
 * and the version to the view model's checkout.
 */
package ru.belvilio.android

import org.json.JSONObject

internal suspend fun addDevices(method: String, viewModel: PrimeViewModel, count: Int, version: Long) {
    // Any other payment method throws IllegalArgumentException before a request is sent.
    require(method in setOf("sbp", "card_ru"))
    val selectedId = viewModel.app.account.selectedId() ?: return
    val invoice = viewModel.app.api.request("POST", "/subscriptions/$selectedId/devices/purchase",
        JSONObject().put("added_devices", count).put("payment_method", method))
    viewModel.openCheckout(invoice, version)
}
