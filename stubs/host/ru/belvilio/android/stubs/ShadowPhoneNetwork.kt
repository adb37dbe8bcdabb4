// Stand-in for the device's per-network DNS (netd), which Robolectric lacks: a network's
// getAllByName resolves through this machine's resolver, as a phone's Wi-Fi network resolves
// through its own DNS.
package ru.belvilio.android.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowPhoneNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
