/*
 * Passes the version straight to the action block and adds nothing else.
 */
package ru.belvilio.android

internal suspend fun invokeActionBlock(block: suspend (Long) -> Unit, version: Long) {
    block(version)
}
