package ru.belvilio.android.data

/**
 * Result of a completed check; a null release means no update to offer.
 */
data class UpdateCheck(val release: AppUpdate?)
