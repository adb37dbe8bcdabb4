/*
 * Draws one TV server row for a profile: a leading icon, the title with a protocol line, then an
 * optional latency label and an optional check mark. The icon depends on the profile and on the
 * shared group state. The caller passes in whether the row is selected.
 */
package ru.belvilio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CellTower
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.belvilio.android.data.VpnProfile
import ru.belvilio.android.vpn.VpnPhase
import ru.belvilio.android.vpn.VpnState

internal class TvServerRow(
    private val profile: VpnProfile,
    private val vpn: VpnState,
    private val selected: Boolean,
    private val groupState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            Icon(
                Icons.Rounded.run {
                    // Auto profiles come first, so an auto profile shows AutoAwesome even when the
                    // group is "lte". Other profiles show CellTower only when the group is exactly
                    // "lte", and Public otherwise. Reading groupState.value here makes the row
                    // redraw when the group changes.
                    when {
                        profile.isAuto -> AutoAwesome
                        groupState.value == "lte" -> CellTower
                        else -> Public
                    }
                },
                contentDescription = null,
                tint = green,
                modifier = Modifier.padding(end = 16.dp).size(28.dp),
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
            ) {
                Text(profile.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(tvProtocol(profile), color = muted)
            }
            // Both checks are needed so that a tunnel on another profile does not show its latency
            // here. For example, a connection on profile 3 shows no latency in the row for profile
            // 5.
            if (vpn.phase == VpnPhase.CONNECTED && vpn.profileId == profile.id) {
                Text("${vpn.latencyMs} мс", color = green, modifier = Modifier.padding(end = 12.dp))
            }
            // Selection and connection are independent, so a row can show the latency, the check
            // mark, both or neither.
            if (selected) {
                Icon(
                    Icons.Rounded.CheckCircle,
                    contentDescription = "Выбран",
                    tint = green,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
    }
}
