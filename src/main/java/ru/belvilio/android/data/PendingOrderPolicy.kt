/*
 * Removes the stored pending order only if its order_key matches the completed one, reporting
 * whether it did.
 */
package ru.belvilio.android.data

object PendingOrderPolicy {
    fun clearIfCurrent(store: RecordStore, completedKey: String): Boolean {
        val pending = store.read("pending-order")
        if (pending?.optString("order_key") != completedKey) return false
        store.remove("pending-order")
        return true
    }
}
