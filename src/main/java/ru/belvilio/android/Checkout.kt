/*
 * Starts a checkout: it checks any renewal target against the cached account, posts a
 * CheckoutPolicy body to /checkout, then hands the response and startedAt to openCheckout.
 */
package ru.belvilio.android

import ru.belvilio.android.data.CheckoutPolicy
import ru.belvilio.android.data.objects

internal suspend fun PrimeViewModel.checkout(renewalId: Long?, tariff: String, method: String, devices: Int, startedAt: Long) {
    // A renewal must target an existing subscription that is not deleted.
    require(renewalId == null || app.account.cached()?.objects("subscriptions")?.any { it.getLong("id") == renewalId && it.optString("status") != "deleted" } == true)
    // The request is sent only after require passes.
    openCheckout(
        app.api.request(
            "POST",
            "/checkout",
            CheckoutPolicy.body(tariff, method, devices, renewalId)
        ),
        startedAt
    )
}
