/*
 * Holds the expected byte length and SHA-256 hex string of one asset.
 */
package ru.belvilio.android.vpn

internal data class AssetDigest(val bytes: Long, val sha256: String)
