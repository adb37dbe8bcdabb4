package ru.belvilio.android.vpn

import android.content.Context

import java.io.File

import ru.belvilio.android.data.RecordLock

// Geodata-файлы из APK с ожидаемыми размером и SHA-256; устанавливаются только после проверки.
internal object CoreAssets {
    /**
     * Size and hash must match the APK assets exactly; replacing an asset means updating both
     * values.
     */
    private val files = mapOf(
        "geoip.dat" to AssetDigest(
            bytes = 3_977_011L,
            sha256 = "cbea6088e0ba9acee4b02f89365338e5f499eb51061e1a0700647da02e91b917",
        ),
        "geosite.dat" to AssetDigest(
            bytes = 2_358_471L,
            sha256 = "ef725a08ba804effd5b5b6e747c8c28eabc54ed068d786d7366d067d2e1a3849",
        ),
    )

    fun install(context: Context): File {
        // noBackupFilesDir keeps these files out of device backups.
        val directory = File(context.noBackupFilesDir, "core-assets")
        RecordLock(directory).locked {
            files.forEach { (relativePath, expected) ->
                val target = File(directory, relativePath)
                installVerifiedAsset(target, expected) { context.assets.open("geodata/$relativePath") }
            }
        }
        return directory.canonicalFile
    }
}
