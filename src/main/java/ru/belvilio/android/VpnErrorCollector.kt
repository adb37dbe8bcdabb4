/*
 * Collects VPN states and reloads the view model's cache each time a state arrives in the ERROR
 * phase; other phases are ignored.
 */
package ru.belvilio.android

import kotlinx.coroutines.flow.FlowCollector
import ru.belvilio.android.vpn.VpnPhase
import ru.belvilio.android.vpn.VpnState

class VpnErrorCollector(private val viewModel: PrimeViewModel) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState) {
        if (state.phase == VpnPhase.ERROR) viewModel.loadCache()
    }
}
