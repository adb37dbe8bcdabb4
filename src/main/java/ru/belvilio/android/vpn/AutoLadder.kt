/*
 * Builds the list of profiles to try, in order, from a current profile, the full profile list and
 * an optional last working id. order puts the profile whose id equals lastWorkingId (same group
 * only) and the current profile first. It then appends a ladder built by orderedOrdinary and
 * orderedBypass and drops later duplicates by id. Titles are lowercased and matched by substring
 * against marker lists, both to rank countries and to spot Bulgarian profiles.
 */
package ru.belvilio.android.vpn

import java.util.Locale

import ru.belvilio.android.data.ManualProfileVisibility
import ru.belvilio.android.data.VpnProfile

// Порядок перебора профилей для «Авто».
// Обычные профили сортируются по стране (tier), при равенстве сохраняется исходный порядок.
// В обходе сначала идут до двух болгарских профилей, затем авто-профили группы, затем остальные.
object AutoLadder {
    /**
     * The position of an entry is its tier, so earlier entries sort first. A title matches an
     * entry if it contains any one of that entry's markers.
     */
    private val countryMarkers = listOf(
        listOf("🇸🇪", "швеци", "sweden"),
        listOf("🇪🇪", "эстони", "estonia"),
        listOf("🇵🇰", "пакистан", "pakistan"),
        listOf("🇺🇸", "сша", "америк", "usa", "united states"),
    )
    private val bulgaria = listOf("🇧🇬", "болгар", "bulgaria")
    private const val BULGARIA_FIRST = 2
    private const val ORDINARY_BEFORE_BYPASS = 4

    /**
     * The first matching entry wins. For example, "USA Fast" matches only the last entry and gets
     * 3, while a title with no marker gets 4, the list size.
     */
    fun tier(title: String): Int {
        val t = title.lowercase(Locale.ROOT)
        val found = countryMarkers.indexOfFirst { m -> m.any { t.contains(it) } }
        return if (found < 0) countryMarkers.size else found
    }

    private fun isBulgaria(title: String): Boolean {
        val t = title.lowercase(Locale.ROOT)
        return bulgaria.any { t.contains(it) }
    }

    /**
     * The original index is the tie-break, so profiles of equal tier keep their input order.
     */
    fun orderedOrdinary(profiles: List<VpnProfile>): List<VpnProfile> =
        profiles.filter { it.group == "ordinary" && !it.isAuto && ManualProfileVisibility.visible(it) }
            .withIndex().sortedWith(compareBy({ tier(it.value.title) }, { it.index })).map { it.value }

    /**
     * For example, Bulgarian B1, B2, B3 and auto profile A give B1, B2, A, B3 and then the
     * non-Bulgarian profiles. Auto profiles are not filtered by visibility.
     */
    fun orderedBypass(profiles: List<VpnProfile>): List<VpnProfile> {
        val detour = profiles.filter { it.group == "lte" && !it.isAuto && ManualProfileVisibility.visible(it) }
        val bg = detour.filter { isBulgaria(it.title) }
        val autoGroup = profiles.filter { it.group == "lte" && it.isAuto }
        val head = bg.take(BULGARIA_FIRST) + autoGroup + bg.drop(BULGARIA_FIRST)
        val rest = detour.filter { !isBulgaria(it.title) }
        return head + rest
    }

    /**
     * If lastWorkingId is null or names no profile in the current group, only current heads the
     * list.
     */
    fun order(current: VpnProfile, profiles: List<VpnProfile>, lastWorkingId: String?): List<VpnProfile> {
        val sameGroup = profiles.filter { it.group == current.group }
        val last = sameGroup.firstOrNull { it.id == lastWorkingId }
        val head = listOfNotNull(last, current)
        val ladder = if (current.group == "ordinary") {
            val ord = orderedOrdinary(profiles)
            // With ordinary O1..O6 this yields O1..O4, then the bypass ladder, then O5, O6.
            ord.take(ORDINARY_BEFORE_BYPASS) + orderedBypass(profiles) + ord.drop(ORDINARY_BEFORE_BYPASS)
        } else {
            orderedBypass(profiles)
        }
        // distinctBy keeps the first occurrence, so the head profiles are not tried again further
        // down.
        return (head + ladder).distinctBy { it.id }
    }
}
