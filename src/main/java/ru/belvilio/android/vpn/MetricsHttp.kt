/*
 * Parses one HTTP/1.x response from a raw stream under strict limits. read pulls status and header
 * lines through a line budget shared by the whole response, skips interim 1xx heads and passes the
 * final head to onHeaders. It then reads a body only for status 200, using chunked framing,
 * Content-Length or end of stream. The chunked and Content-Length paths both go through copyExact,
 * which applies one maxBodyBytes cap to the total across all chunks. Any framing violation or
 * overrun raises IOException.
 */
package ru.belvilio.android.vpn

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.Locale

internal object MetricsHttp {
    /**
     * Reads a complete HTTP response including its entity framing.  The response
     * head is reported through [onHeaders] before the body is read and possibly
     * rejected.
     */
    @Throws(IOException::class)
    fun read(
        input: InputStream,
        maxBodyBytes: Int = 2_097_152,
        onHeaders: (MetricsHttpHead) -> Unit = {},
    ): MetricsHttpResponse {
        require(maxBodyBytes > 0)
        // This budget is shared by status, header, chunk-size and trailer lines. Every byte,
        // including the CR and LF, takes one from it.
        var lineLimit = 32_768
        fun line(): String {
            val buffer = ByteArrayOutputStream()
            while (true) {
                val value = input.read()
                if (value < 0) throw EOFException("Truncated HTTP framing")
                // A line can hold at most 8192 bytes. The size check runs before each write, so an
                // 8193rd byte makes the next read fail.
                if (--lineLimit < 0 || buffer.size() > 8192) throw IOException("HTTP header limit exceeded")
                if (value == '\r'.code) {
                    // A bare CR or a bare LF ends parsing, and only CRLF ends a line.
                    if (input.read() != '\n'.code) throw IOException("Invalid HTTP line ending")
                    if (--lineLimit < 0) throw IOException("HTTP header limit exceeded")
                    break
                }
                if (value == '\n'.code) throw IOException("Invalid HTTP line ending")
                buffer.write(value)
            }
            return buffer.toString("US-ASCII")
        }

        var head: MetricsHttpHead? = null
        for (interim in 0..4) {
            val status = line()
            if (!Regex("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?").matches(status)) throw IOException("Invalid HTTP status")
            // The regex guarantees that "HTTP/1.x " is 9 characters, so characters 9 to 11 are the
            // three status digits.
            val code = status.substring(9, 12).toInt()
            val headers = linkedMapOf<String, MutableList<String>>()
            while (true) {
                val value = line()
                if (value.isEmpty()) break
                val separator = value.indexOf(':')
                if (separator <= 0) throw IOException("Invalid HTTP header")
                val name = value.substring(0, separator).lowercase(Locale.ROOT)
                if (!Regex("[a-z0-9!#$%&'*+.^_`|~-]+").matches(name)) throw IOException("Invalid HTTP header")
                // Repeated headers keep every value, in the order received, under the lowercased
                // name.
                headers.getOrPut(name) { mutableListOf() }.add(value.substring(separator + 1).trim())
            }
            if (code !in 100..199) {
                val contentLengths = headers["content-length"].orEmpty()
                // Repeated equal values such as 5 and 5 are accepted, while 5 and 6 are rejected.
                if (contentLengths.distinct().size > 1) throw IOException("Conflicting HTTP lengths")
                head = MetricsHttpHead(
                    status = code,
                    transferEncoding = headers["transfer-encoding"].orEmpty().joinToString(",").lowercase(Locale.ROOT),
                    contentLength = contentLengths.firstOrNull()?.let {
                        if (!Regex("[0-9]+").matches(it)) throw IOException("Invalid HTTP length")
                        // toLongOrNull catches digit strings that overflow Long.
                        it.toLongOrNull() ?: throw IOException("Invalid HTTP length")
                    },
                )
                // The callback runs before any body byte is read, so throwing from it rejects the
                // response early.
                onHeaders(head)
                break
            }
            // Up to four interim responses are skipped; switching protocols is not supported.
            if (code == 101 || interim == 4) throw IOException("Unsupported interim HTTP response")
        }
        val response = head ?: throw IOException("Missing HTTP response")
        // Only a 200 response has its body read.
        if (response.status != 200) return MetricsHttpResponse(response, "")
        val body = ByteArrayOutputStream()
        when {
            response.transferEncoding.isNotEmpty() -> {
                if (response.transferEncoding != "chunked" || response.contentLength != null) {
                    throw IOException("Unsupported HTTP framing")
                }
                while (true) {
                    // Chunk extensions after ';' are ignored.
                    val size = line().substringBefore(';').trim()
                    if (!Regex("[0-9a-fA-F]+").matches(size)) throw IOException("Invalid chunk length")
                    val length = size.toLongOrNull(16) ?: throw IOException("Invalid chunk length")
                    if (length == 0L) break
                    copyExact(input, body, length, maxBodyBytes)
                    if (input.read() != '\r'.code || input.read() != '\n'.code) throw IOException("Invalid chunk ending")
                }
                // Trailer lines are read and discarded up to the blank line, and they count
                // against the line budget.
                while (line().isNotEmpty()) Unit
            }
            response.contentLength != null -> copyExact(input, body, response.contentLength, maxBodyBytes)
            else -> {
                val scratch = ByteArray(8192)
                while (true) {
                    // Reads allow one byte beyond the cap so that an overrun is detected. For
                    // example, with max 10 and 10 bytes held, available is 1, and one more byte
                    // makes 11, which throws.
                    val available = maxBodyBytes - body.size() + 1
                    val count = input.read(scratch, 0, minOf(scratch.size, available))
                    if (count < 0) break
                    // A zero-byte read is treated as an error rather than looping.
                    if (count == 0 || body.size().toLong() + count > maxBodyBytes) {
                        throw IOException("Metrics body limit exceeded")
                    }
                    body.write(scratch, 0, count)
                }
            }
        }
        return MetricsHttpResponse(response, body.toString(Charsets.UTF_8.name()))
    }

    private fun copyExact(
        input: InputStream,
        output: ByteArrayOutputStream,
        length: Long,
        maxBodyBytes: Int,
    ) {
        // Checks against the space left across chunks. For example, with max 100 and 60 held, a
        // 50-byte chunk fails. Passing this check also keeps the toInt conversion in range.
        if (length < 0 || length > maxBodyBytes.toLong() - output.size()) {
            throw IOException("Metrics body limit exceeded")
        }
        var remaining = length.toInt()
        val scratch = ByteArray(minOf(8192, maxOf(remaining, 1)))
        while (remaining > 0) {
            val count = input.read(scratch, 0, minOf(remaining, scratch.size))
            if (count < 0) throw EOFException("Truncated HTTP body")
            // A zero-byte read is treated as a stall rather than retried.
            if (count == 0) throw IOException("Incomplete HTTP body")
            output.write(scratch, 0, count)
            remaining -= count
        }
    }
}
