/*
 * Requests focus on the given requester and discards any exception the request throws.
 */
package ru.belvilio.android.ui

import androidx.compose.ui.focus.FocusRequester

internal fun requestConfirmFocus(confirm: FocusRequester) {
    runCatching { confirm.requestFocus() }
}
