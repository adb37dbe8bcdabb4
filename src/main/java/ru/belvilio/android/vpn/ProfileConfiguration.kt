/*
 * Runs a parsing block and rethrows its IllegalArgumentException or JSONException as one
 * configuration exception, so callers catch a single failure type.
 */
package ru.belvilio.android.vpn

import org.json.JSONException

/**
 * Переводит ошибки разбора профиля (IllegalArgumentException, JSONException)
 * в ProfileConfigurationException.
 */
object ProfileConfiguration {
    fun <T> validate(block: () -> T): T {
        return try {
            block()
        } catch (_: IllegalArgumentException) {
            throw ProfileConfigurationException()
        } catch (_: JSONException) {
            throw ProfileConfigurationException()
        }
    }
}
