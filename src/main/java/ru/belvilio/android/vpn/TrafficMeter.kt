/*
 * Turns cumulative TUN counter snapshots into running byte totals and per-second rates. sample and
 * coreRestarted share the stored snapshot and its timestamp. Calling coreRestarted before counters
 * start over stops the next sample from computing a rate against stale values.
 */
package ru.belvilio.android.vpn

/**
 * Накапливает трафик по счётчикам TUN и считает скорость между замерами.
 * Если счётчики уменьшились или предыдущего замера нет, текущие значения
 * считаются приростом с нуля, а скорость — нулевой.
 */
class TrafficMeter {
    private var previous: TunCounters? = null
    private var previousAt = 0L
    private var totalRx = 0L
    private var totalTx = 0L

    /**
     * The totals are kept, but the next sample counts its full values as new and reports zero
     * speed.
     */
    fun coreRestarted() {
        previous = null
        previousAt = 0L
    }

    fun sample(counters: TunCounters, elapsedMs: Long): TrafficReading {
        require(counters.rxBytes >= 0 && counters.txBytes >= 0)
        val base = previous?.takeIf {
            counters.rxBytes >= it.rxBytes && counters.txBytes >= it.txBytes
        }
        val rxDelta = counters.rxBytes - (base?.rxBytes ?: 0L)
        val txDelta = counters.txBytes - (base?.txBytes ?: 0L)
        totalRx = addBytes(totalRx, rxDelta)
        totalTx = addBytes(totalTx, txDelta)
        val intervalMs = elapsedMs - previousAt
        val rxSpeed = if (base == null || intervalMs <= 0) 0L
        else (rxDelta.toDouble() * 1000 / intervalMs).toLong()
        val txSpeed = if (base == null || intervalMs <= 0) 0L
        else (txDelta.toDouble() * 1000 / intervalMs).toLong()
        previous = counters
        previousAt = elapsedMs
        return TrafficReading(totalRx, totalTx, rxSpeed, txSpeed)
    }

    /**
     * The sum saturates at Long.MAX_VALUE instead of wrapping negative.
     */
    private fun addBytes(total: Long, delta: Long): Long =
        if (Long.MAX_VALUE - total < delta) Long.MAX_VALUE else total + delta
}
