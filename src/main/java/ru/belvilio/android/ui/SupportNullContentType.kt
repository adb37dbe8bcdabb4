/*
 * A content-type lambda that ignores its item and always returns null.
 */
package ru.belvilio.android.ui

internal class SupportNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
