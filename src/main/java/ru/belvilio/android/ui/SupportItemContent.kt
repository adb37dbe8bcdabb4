/*
 * Renders one support-chat message from items[index] as a card. The card shows a sender label, the
 * message text, and the created_at value passed through date().
 */
package ru.belvilio.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class SupportItemContent(
    private val items: List<JSONObject>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        PrimeCard {
            // Any sender_type other than exactly "admin", including a missing one, is labelled as
            // the user.
            Text(if (message.optString("sender_type") == "admin") "Поддержка" else "Вы", color = green, style = MaterialTheme.typography.labelSmall)
            Text(message.optString("message"), modifier = Modifier.padding(top = 6.dp))
            Text(date(message.optString("created_at")), color = muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
