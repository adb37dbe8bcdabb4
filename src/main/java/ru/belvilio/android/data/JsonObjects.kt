/*
 * Turns JSON arrays into object lists; a missing key gives an empty list.
 */
package ru.belvilio.android.data

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(this::getJSONObject)
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.objects().orEmpty()
