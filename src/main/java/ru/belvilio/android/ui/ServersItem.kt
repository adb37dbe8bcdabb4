/*
 * Renders one selectable server card for a VPN profile and its title row. ServersItem reads the
 * selection and availability from CabinetState and the connection phase from VpnState, then passes
 * pieces of the profile to smaller composables: the flag, the title, the transport pills and the
 * delay. Taps hand the whole profile back through the select callback.
 */
package ru.belvilio.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.belvilio.android.CabinetState
import ru.belvilio.android.data.VpnProfile
import ru.belvilio.android.vpn.VpnPhase
import ru.belvilio.android.vpn.VpnState

@Composable
internal fun ServersItem(item: VpnProfile, vpn: VpnState, state: CabinetState, select: (VpnProfile) -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = state.available, onClick = { select(item) }),
        shape = RoundedCornerShape(20.dp),
        color = if (state.selectedId == item.id) Color(0xFF213322) else panel,
        border = if (state.selectedId == item.id) BorderStroke(1.dp, green.copy(alpha = 0.45f)) else null,
    ) {
        Row(
            Modifier
                .padding(13.dp)
                .heightIn(min = 54.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both conditions must hold: a selected row while the phase is neither CONNECTED nor
            // CONNECTING gives false, as does an unselected row while connected.
            val active = state.selectedId == item.id && (vpn.phase == VpnPhase.CONNECTED || vpn.phase == VpnPhase.CONNECTING)
            ConnectionFlag(item.countryCode, active)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                ServersRowTitle(item.title, serverFlagEmoji(item.countryCode))
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ServersTransportPill(item.protocolLabel.protocolUiLabel())
                    // Only the EXPERIMENTAL tier adds a second pill, so other tiers show just the
                    // protocol pill.
                    if (item.identity.supportTier == SupportTier.EXPERIMENTAL) {
                        ServersTransportPill("Experimental", highlighted = false)
                    }
                }
            }
            // The delay comes after the weighted column, so it stays pinned to the right edge.
            ServerDelay(state, item)
        }
    }
}

@Composable
private fun ServersRowTitle(title: String, flag: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With weight(1f, fill = false), a short title shrinks to its text, while a long one is
        // capped at the remaining width and ellipsized on one line, so the flag stays right next
        // to it.
        Text(serverDisplayTitle(title), color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        // A blank flag skips the spacer too, leaving no trailing gap.
        if (flag.isNotBlank()) {
            Spacer(Modifier.width(6.dp))
            // The flag is decorative: it keeps its natural width and takes no weight from the title.
            Text(flag, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}
