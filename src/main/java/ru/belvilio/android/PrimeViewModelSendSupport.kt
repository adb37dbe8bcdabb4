/*
 * Posts the trimmed support text, then stores the server reply and a confirmation message in state
 * for the given version.
 */
package ru.belvilio.android

import org.json.JSONObject

internal suspend fun PrimeViewModel.sendSupport(text: String, version: Long) {
    require(text.trim().isNotBlank())
    val api = app.api
    val payload = api.request("POST", "/support", JSONObject().put("message", text.trim()))
    memory.update(version) {
        // The draft is cleared only if it still equals the sent text, so edits typed during the
        // request survive.
        val restoredDraft = if (it.supportDraft == text) "" else it.supportDraft
        it.copy(message = "Сообщение отправлено", support = payload, supportDraft = restoredDraft)
    }
}
