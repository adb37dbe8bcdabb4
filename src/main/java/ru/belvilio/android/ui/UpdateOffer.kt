/*
 * Shows an update prompt as a Material 3 dialog and reports the choice through the download and
 * later callbacks. It holds no visibility state, so the caller must remove it from composition to
 * close it. The scrollable body keeps long notes reachable.
 */
package ru.belvilio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.belvilio.android.data.AppUpdate

/** Предложение обновления приложения — диалог со сводкой. */
@Composable
fun UpdateOffer(
    release: AppUpdate,
    download: () -> Unit,
    later: () -> Unit,
) {
    // Back press or tapping outside counts as "later", the same as the dismiss button.
    AlertDialog(
        onDismissRequest = later,
        confirmButton = { TextButton(onClick = download) { Text("Скачать") } },
        dismissButton = { TextButton(onClick = later) { Text("Позже") } },
        title = { Text("Доступно обновление") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Integer division rounds the size down: 5,767,168 bytes (5.5 MiB) shows as 5 МБ,
                // and anything under 1 MiB shows as 0.
                Text("PrimeVPN ${release.versionName} · ${release.sizeBytes / (1024 * 1024)} МБ")
                if (release.notes.isNotBlank()) Text(release.notes)
                Text(
                    "APK откроется в браузере. Установите обновление поверх приложения — аккаунт и настройки сохранятся.",
                )
            }
        },
    )
}
