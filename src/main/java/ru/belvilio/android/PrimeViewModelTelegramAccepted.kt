/*
 * Trades a pending Telegram login's request id and verifier, plus the hwid, for a session;
 * getString throws if either key is absent.
 */
package ru.belvilio.android

import org.json.JSONObject

internal suspend fun PrimeViewModel.telegramAccepted(pending: JSONObject, attempt: Long): Boolean {
    val api = app.api
    val body = JSONObject().put("request_id", pending.getString("request_id")).put("code_verifier", pending.getString("verifier")).put("hwid", app.hwid)
    val payload = api.request("POST", "/auth/telegram/exchange", body, false)
    // A reply without access_token yields false, and acceptSession is not called.
    if (!payload.has("access_token")) return false
    return api.acceptSession(payload, attempt)
}
