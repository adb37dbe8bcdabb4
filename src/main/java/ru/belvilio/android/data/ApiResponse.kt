/*
 * Holds an HTTP status, its parsed JSON body and an optional ETag.
 */
package ru.belvilio.android.data

import org.json.JSONObject

data class ApiResponse(val status: Int, val body: JSONObject, val etag: String? = null)
