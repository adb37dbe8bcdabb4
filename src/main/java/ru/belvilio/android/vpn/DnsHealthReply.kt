package ru.belvilio.android.vpn

import java.io.IOException

object DnsHealthReply {
    /**
     * A DNS reply is accepted only when it matches the query's transaction id, has
     * RCODE NOERROR and carries at least one answer. Short packets, transaction-id
     * mismatches, errors, and empty answers are rejected.
     */
    @Throws(IOException::class)
    fun validate(query: ByteArray, bytes: ByteArray, length: Int) {
        // ANCOUNT is the big-endian 16-bit field at bytes 6-7, e.g. 0x00 0x02 gives 2. Packets
        // shorter than the 12-byte header count as zero answers.
        val answers = if (length >= 12 && length <= bytes.size) {
            (bytes[6].toInt() and 0xff) * 256 + (bytes[7].toInt() and 0xff)
        } else {
            0
        }
        // Bytes 0-1 are the transaction id. The low four bits of byte 3 are RCODE, where zero
        // means NOERROR.
        val paired = length >= 12 &&
            length <= bytes.size &&
            query.size >= 2 &&
            bytes[0] == query[0] &&
            bytes[1] == query[1] &&
            (bytes[3].toInt() and 0x0f) == 0 &&
            answers > 0
        if (!paired) throw IOException("DNS через туннель не отвечает")
    }
}
