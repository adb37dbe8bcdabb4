/*
 * A content-type function that returns null for any value it receives.
 */
package ru.belvilio.android.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
