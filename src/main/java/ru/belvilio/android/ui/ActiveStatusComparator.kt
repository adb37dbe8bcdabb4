/*
 * Ranks a subscription 0 when its status is exactly "active" and 1 otherwise, so a missing status
 * ranks 1 and ties compare equal.
 */
package ru.belvilio.android.ui

import org.json.JSONObject

// Orders active subscriptions before all others.
internal class ActiveStatusComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(
        if (a.optString("status") == "active") 0 else 1,
        if (b.optString("status") == "active") 0 else 1,
    )
}
