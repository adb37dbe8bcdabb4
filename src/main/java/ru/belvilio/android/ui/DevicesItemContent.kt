/*
 * Renders one device row of a lazy list from the JSON object at the given index in items. A
 * blocked device shows only an error note. Any other device gets revoke and block buttons, which
 * store the device in revokeState or blockState and are disabled while state.busy is true.
 */
package ru.belvilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import org.json.JSONObject

import ru.belvilio.android.CabinetState

internal class DevicesItemContent(
    private val items: List<JSONObject>,
    private val state: CabinetState,
    private val revokeState: MutableState<JSONObject?>,
    private val blockState: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val device = items[index]
        PrimeCard {
            // The name falls back through device_name, device_model and client_name, skipping
            // blank values, then ends at a fixed label.
            Text(device.optString("device_name").ifBlank { device.optString("device_model").ifBlank { device.optString("client_name").ifBlank { "Устройство" } } }, fontWeight = FontWeight.SemiBold)
            Text(device.optString("platform").ifBlank { device.optString("client") }, color = muted)
            // A device counts as blocked if either flag is true, or if blocked_at is present, not
            // null and not blank.
            val blocked = device.optBoolean("is_blocked") || device.optBoolean("blocked") || (!device.isNull("blocked_at") && device.optString("blocked_at").isNotBlank())
            if (blocked) {
                Text("Устройство заблокировано", color = MaterialTheme.colorScheme.error)
            }
            if (!blocked) {
                TextButton(enabled = !state.busy, onClick = { revokeState.value = device }) { RevokeLabel() }
                TextButton(enabled = !state.busy, onClick = { blockState.value = device }) { BlockLabel() }
            }
        }
    }
}
