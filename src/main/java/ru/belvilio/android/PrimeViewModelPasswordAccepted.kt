/*
 * Logs in by password: it posts the credentials with the device info, then lets acceptSession
 * judge the reply for this attempt.
 */
package ru.belvilio.android

import org.json.JSONObject

internal suspend fun PrimeViewModel.passwordAccepted(identifier: String, password: String, attempt: Long): Boolean {
    val api = app.api
    // Only the identifier is trimmed; the password is sent exactly as typed.
    val body = JSONObject().put("identifier", identifier.trim()).put("password", password).put("device", device())
    val payload = api.request("POST", "/auth/password", body, false)
    return api.acceptSession(payload, attempt)
}
