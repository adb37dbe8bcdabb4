/*
 * Pairs a possibly absent JSON response body with its optional ETag.
 */
package ru.belvilio.android.data

import org.json.JSONObject

data class Fetched(val body: JSONObject?, val etag: String?)
