/*
 * Pairs a received byte count with a sent byte count.
 */
package ru.belvilio.android.vpn

data class TunCounters(val rxBytes: Long, val txBytes: Long)
