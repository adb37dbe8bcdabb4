/*
 * Sends one API call by method and path, with optional body, access and hwid.
 */
package ru.belvilio.android.data

import org.json.JSONObject

interface ApiTransport {
    suspend fun exchange(
        method: String,
        path: String,
        body: JSONObject?,
        access: String?,
        hwid: String?,
    ): ApiResponse
}
