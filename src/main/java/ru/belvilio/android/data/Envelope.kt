/*
 * Encrypts and decrypts byte records with AES-GCM, using 32-byte random keys from newDataKey. Each
 * record is sealed under a fresh random 12-byte nonce and prefixed with a record-type byte. open
 * accepts only records of the data-key type.
 */
package ru.belvilio.android.data

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Envelope {
  const val LARGE_RECORD_BYTES = 64 * 1024
  const val KEYSTORE_RECORD: Byte = 1
  const val DATA_KEY_RECORD: Byte = 2
  private val random = SecureRandom()

  fun newDataKey(): ByteArray = ByteArray(32).also(random::nextBytes)

  fun key(bytes: ByteArray): SecretKey = SecretKeySpec(bytes, "AES")

  // Record layout: type byte, 12-byte nonce, then ciphertext with the GCM tag.
  fun seal(key: SecretKey, plain: ByteArray): ByteArray {
    val nonce = ByteArray(12).also(random::nextBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
    return byteArrayOf(DATA_KEY_RECORD) + nonce + cipher.doFinal(plain)
  }

  fun open(key: SecretKey, bytes: ByteArray): ByteArray {
    // 29 bytes is the minimum: 1 type byte, 12 nonce bytes and the 16-byte tag of an empty
    // plaintext. A failed tag check throws from doFinal.
    require(bytes.size >= 29 && bytes[0] == DATA_KEY_RECORD) { "Encrypted record is invalid" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
    return cipher.doFinal(bytes.copyOfRange(13, bytes.size))
  }
}
