/*
 * Chooses reconnect candidates and the wait before each retry.
 */
package ru.belvilio.android.vpn

import ru.belvilio.android.data.VpnProfile

object RecoveryPolicy {

    fun candidates(
        selected: VpnProfile,
        profiles: List<VpnProfile>,
        lastWorkingId: String?,
        round: Int = 0,
    ): List<VpnProfile> {
        val current = profiles.firstOrNull { it.id == selected.id } ?: return emptyList()
        if (!current.isAuto) return listOf(current)
        val ladder = AutoLadder.order(current, profiles, lastWorkingId)
        // Three per page: a ladder of 7 gives 3 pages, so round 4 selects entries 4–6.
        val pageCount = ((ladder.size - 1) / 3) + 1
        val page = round.coerceAtLeast(0) % pageCount
        return ladder.drop(page * 3).take(3)
    }

    fun delaySeconds(attempt: Int): Long {
        // Attempts 0–3 wait 1, 2, 4 and 8 s, and later attempts are capped at 15 s.
        return minOf(15L, 1L shl attempt.coerceIn(0, 4))
    }
}
