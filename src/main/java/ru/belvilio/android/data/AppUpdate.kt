/*
 * Describes an available APK update; its download URL is built from version code and ABI.
 */
package ru.belvilio.android.data

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val abi: String,
    val sizeBytes: Long,
    val sha256: String,
) {
    val downloadUrl: String
        get() = "https://updates.example/api/android/v1/updates/apk/$versionCode/$abi"
}
