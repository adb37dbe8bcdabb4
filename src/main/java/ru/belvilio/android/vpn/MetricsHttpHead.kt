package ru.belvilio.android.vpn

/** Заголовок HTTP-ответа метрик. */
data class MetricsHttpHead(
    val status: Int,
    val transferEncoding: String = "",
    val contentLength: Long? = null,
)
