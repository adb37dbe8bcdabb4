// Stand-in for the TUN device behind android.net.VpnService.Builder, which Robolectric lacks:
// establish() gives a real ParcelFileDescriptor on a temporary file, and the address calls, whose
// platform parser the JVM does not have, are taken as given. Installed for every test by
// robolectric.properties (shadows=).
package ru.belvilio.android.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
