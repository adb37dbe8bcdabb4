/*
 * Holds received and sent byte totals alongside their respective rates.
 */
package ru.belvilio.android.vpn

data class TrafficReading(
    val rxBytes: Long,
    val txBytes: Long,
    val rxRate: Long,
    val txRate: Long,
)
