/*
 * Resolves a control-plane host into a short, ordered address list. It mixes the caller's lookup
 * with a fixed bootstrap address for one known host. Lookup failures from I/O or security errors
 * count as no results. Cancellation is checked before and after the lookup and always propagates.
 */
package ru.belvilio.android.data

import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object ControlPlaneAddress {
    fun bootstrap(host: String): String? =
        if (host.equals("control.example", ignoreCase = true)) "203.0.113.10" else null

    suspend fun resolve(host: String, lookup: suspend () -> List<InetAddress>): List<InetAddress> {
        currentCoroutineContext().ensureActive()
        // getByName on a literal IP address parses it without making a DNS query.
        val bootstrapAddress = bootstrap(host)?.let(InetAddress::getByName)
        val discoveredAddresses = try {
            lookup()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
        currentCoroutineContext().ensureActive()
        // With a bootstrap address available, local and private lookup results are dropped.
        val usableDiscoveredAddresses = discoveredAddresses
            .filterNot { address -> bootstrapAddress != null && (
                address.isAnyLocalAddress ||
                    address.isLoopbackAddress ||
                    address.isLinkLocalAddress ||
                    address.isSiteLocalAddress ||
                    address.isMulticastAddress
            ) }
            .distinct()
        val firstIpv4 = usableDiscoveredAddresses.firstOrNull { it is Inet4Address }
        val firstIpv6 = usableDiscoveredAddresses.firstOrNull { it is Inet6Address }
        val discoveredCandidates = listOfNotNull(firstIpv4, firstIpv6) + usableDiscoveredAddresses
        // Taking the first IPv4 and then the first IPv6 address keeps both families near the
        // front; e.g. lookup [v6a, v4a, v4b, v6b] without a bootstrap gives [v4a, v6a, v4b], and
        // with one gives [v4a, v6a, bootstrap].
        val result = (discoveredCandidates.distinct().take(if (bootstrapAddress == null) 3 else 2) + listOfNotNull(bootstrapAddress)).distinct()
        // Reachable only without a bootstrap address, when the lookup failed or returned nothing.
        if (result.isEmpty()) throw UnknownHostException(host)
        return result
    }
}
