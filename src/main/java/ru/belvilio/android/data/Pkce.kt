/*
 * Produces PKCE pairs: a random 32-byte verifier as unpadded base64url (43 chars), and its SHA-256
 * challenge encoded the same way.
 */
package ru.belvilio.android.data

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object Pkce {
    fun verifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}
