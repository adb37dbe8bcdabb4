/*
 * Adds to ApiTransport an exchange call that also accepts a map of extra request headers.
 */
package ru.belvilio.android.data

import org.json.JSONObject

interface HeaderApiTransport : ApiTransport {
    suspend fun exchange(
        method: String,
        path: String,
        body: JSONObject?,
        access: String?,
        hwid: String?,
        headers: Map<String, String>
    ): ApiResponse
}
