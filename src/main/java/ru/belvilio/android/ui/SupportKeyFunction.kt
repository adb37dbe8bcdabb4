/*
 * Adapts a per-item key lambda to an index-based key lookup by applying it to items[index].
 */
package ru.belvilio.android.ui

import org.json.JSONObject

internal class SupportKeyFunction(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
