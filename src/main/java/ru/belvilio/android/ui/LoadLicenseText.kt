package ru.belvilio.android.ui

import android.content.Context

// Each bundled license is prefixed with its file name; unreadable ones get a placeholder text.
internal fun loadLicenseText(context: Context): String =
    listOf("renreNo-LICENSE.txt", "Xray-core-LICENSE.txt").joinToString("\n\n") { asset ->
        runCatching {
            // `use` closes the stream even if readText throws; any failure becomes the
            // placeholder.
            context.assets.open("licenses/$asset").bufferedReader().use { "$asset\n\n${it.readText()}" }
        }.getOrDefault("Лицензия недоступна")
    }
