package ru.belvilio.android.data

import org.json.JSONObject

object UpdatePolicy {
    private val abis = listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")

    /**
     * The first supported ABI that releases are built for; the device's preferred one comes first.
     */
    fun abi(supported: List<String>): String = supported.firstOrNull { it in abis } ?: abis.first()

    /**
     * Null for a missing or malformed release, one for another ABI, or one not newer than installed.
     */
    fun parse(json: JSONObject?, installed: Int, abi: String): AppUpdate? = json?.let {
        runCatching {
            AppUpdate(it.getInt("version_code"), it.getString("version_name"), it.optString("notes"), it.getString("abi"), it.getLong("size_bytes"), it.getString("sha256"))
        }.getOrNull()
    }?.takeIf {
        it.versionCode > installed && it.abi == abi && it.versionName.isNotBlank() && it.sizeBytes > 0 && Regex("[0-9a-f]{64}").matches(it.sha256)
    }
}
