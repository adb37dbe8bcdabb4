package ru.belvilio.android.vpn

import android.content.Context

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

import ru.belvilio.android.data.RecordLock

// Geodata-файлы из APK с ожидаемыми размером и SHA-256; устанавливаются только после проверки.
internal object CoreAssets {
    /**
     * Size and hash must match the APK assets exactly; replacing an asset means updating both
     * values.
     */
    private val files = mapOf(
        "geoip.dat" to AssetDigest(
            bytes = 110L,
            sha256 = "e52b366173e72e4a99a62882721b9c4b50878112d5273e5c1bfc3d302b92c541",
        ),
        "geosite.dat" to AssetDigest(
            bytes = 112L,
            sha256 = "b3fa23b65cc6daa98f8add17971861181965b9902cc29a3405010d1baea302a5",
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

// Installs an asset only if the copy already on disk does not match its expected
// length and SHA-256. The bytes, not the filename, determine whether an existing
// copy can be reused.
private fun sha256Hex(file: File): String {
    // Streams the file in 64 KiB blocks instead of loading it whole, and returns lowercase hex
    // with two digits per byte, e.g. byte 0x0A becomes "0a".
    val message = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            message.update(buffer, 0, read)
        }
    }
    return message.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

internal fun installVerifiedAsset(target: File, digest: AssetDigest, open: () -> InputStream) {
    // The length comparison runs before hashing, so a file of the wrong size is never hashed.
    if (
        target.isFile &&
        target.length() == digest.bytes &&
        sha256Hex(target) == digest.sha256
    ) return

    // The random suffix keeps concurrent installs apart. The file sits in the target's directory
    // so the atomic move stays on one filesystem.
    val temporary = File(target.parentFile, "${target.name}.new-${UUID.randomUUID()}")
    try {
        open().use { input ->
            temporary.outputStream().use { output ->
                val buffer = ByteArray(65536)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // Aborts as soon as the source yields more bytes than expected, instead of
                    // copying an oversized stream.
                    require(copied <= digest.bytes) { "Core asset length mismatch" }
                    output.write(buffer, 0, read)
                }
                // Flush to disk, then verify the written bytes themselves before the
                // rename makes them visible under the target name.
                output.fd.sync()
            }
        }
        require(temporary.length() == digest.bytes && sha256Hex(temporary) == digest.sha256) {
            "Core asset integrity check failed"
        }

        Files.move(
            temporary.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } finally {
        // After a successful move the temporary path is gone, so this only removes leftovers from
        // a failed copy or check.
        temporary.delete()
    }
}
