/*
 * Maps an index to the key of the item at that position in items.
 */
package ru.belvilio.android.ui

internal class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
