package ru.belvilio.android.data

import org.json.JSONObject

/**
 * Named JSON records; a missing key reads as null.
 */
interface RecordStore {
    fun read(key: String): JSONObject?
    fun write(key: String, value: JSONObject)
    fun remove(key: String)
}
