/*
 * Pure route-stack helpers: reopening the top route adds nothing, and back never removes the last
 * entry.
 */
package ru.belvilio.android.data

object NavigationHistory {
    fun open(stack: List<String>, route: String): List<String> =
        if (stack.lastOrNull() == route) stack else stack + route

    fun back(stack: List<String>): List<String> =
        if (stack.size > 1) stack.dropLast(1) else stack
}
