package ru.belvilio.android.vpn

/** Hysteresis recovers on one proof, but fails only after repeated proof. */
internal class HealthStreak(private val limit: Int = 2) {
    private var failures = 0

    fun success() {
        failures = 0
    }

    /**
     * With the default limit of 2, one failure returns false and a second consecutive one returns
     * true. Any success resets the count.
     */
    fun failure(): Boolean {
        failures++
        return failures >= limit
    }
}
