package ru.belvilio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.belvilio.android.data.parseIsoInstant

/** Accent: actions, active states, icons. */
val green = Color(0xFF86E070)
/** Secondary text. */
val muted = Color(0xFF93A597)
/** Cards and rows over the background. */
val panel = Color(0xFF152019)
/** Primary text. */
val ink = Color(0xFFE9F2EA)
/** Screen background; also the dark shield drawn on the green circle. */
val Background = Color(0xFF080F0B)

/** The app's one (dark) theme. */
@Composable
fun PrimeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = green,
            onPrimary = Background,
            background = Background,
            onBackground = ink,
            surface = Background,
            onSurface = ink,
            onSurfaceVariant = muted,
            surfaceContainerHigh = panel,
        ),
        content = content,
    )
}

/** A rounded panel holding one block of a screen. */
@Composable
fun PrimeCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = panel, contentColor = ink) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * An ISO-8601 time as local "dd.MM.yyyy HH:mm"; a time without a zone is UTC, as the server sends
 * it. Text that is not a time is returned as it is.
 */
fun date(value: String): String = runCatching {
    val zoned = if (value.endsWith("Z") || Regex(""".*[+-]\d\d:\d\d$""").matches(value)) value else "${value}Z"
    dateFormat.format(parseIsoInstant(zoned).atZone(ZoneId.systemDefault()))
}.getOrDefault(value)
