/*
 * Pairs a parsed metrics HTTP head with its body text.
 */
package ru.belvilio.android.vpn

data class MetricsHttpResponse(
    val head: MetricsHttpHead,
    val body: String,
)
