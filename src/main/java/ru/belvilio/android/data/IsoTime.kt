/*
 * Parses ISO-8601 text, retrying as an offset date-time if Instant.parse rejects it.
 */
package ru.belvilio.android.data

import java.time.Instant
import java.time.OffsetDateTime

fun parseIsoInstant(value: String): Instant =
    runCatching { Instant.parse(value) }.getOrElse { OffsetDateTime.parse(value).toInstant() }
