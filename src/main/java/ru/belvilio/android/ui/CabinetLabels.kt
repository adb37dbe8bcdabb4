package ru.belvilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each member is one lambda instance created with the object, so every caller gets the same
 * reference on each recomposition instead of a new lambda. The receiver type limits where a lambda
 * fits: RowScope matches Material3 button content, and the plain ones fit slots with no receiver.
 */
@Suppress("ktlint")
object CabinetLabels {
    /**
     * Five separate "Отмена" lambdas exist here and below. Each is its own instance, so editing
     * one label leaves the others unchanged.
     */
    internal val cancelUnlinkButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val cancelBlockButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val sendButton: @Composable RowScope.() -> Unit = { Text(text = "Отправить") }

    internal val messageLabel: @Composable () -> Unit = { Text(text = "Сообщение") }

    /**
     * The colour is read from MaterialTheme inside the lambda. It therefore resolves at
     * composition time and follows the theme around the call site, not any theme present when the
     * object was created.
     */
    internal val confirmUnlinkButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отвязать устройство",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val logoutText: @Composable () -> Unit = {
        Text(text = "VPN будет отключён, локальный вход и данные подписки удалены. Если сети нет, выход на сервере завершится после подключения.")
    }

    internal val cancelLogoutButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val freeSlotButton: @Composable RowScope.() -> Unit = { Text(text = "Освободить место") }

    internal val logoutButton: @Composable RowScope.() -> Unit = { Text(text = "Выйти из аккаунта") }

    internal val blockButton: @Composable RowScope.() -> Unit = { Text(text = "Заблокировать") }

    internal val confirmBlockButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Заблокировать устройство",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val reloadThreadButton: @Composable RowScope.() -> Unit = { Text(text = "Обновить переписку") }

    internal val buyDevicesButton: @Composable RowScope.() -> Unit = { Text(text = "Докупить устройства") }

    internal val cancelBalanceButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val starsInBotButton: @Composable RowScope.() -> Unit = { Text(text = "Оплатить Telegram Stars в боте") }

    internal val termsInBotButton: @Composable RowScope.() -> Unit = { Text(text = "Условия и выплаты в боте") }

    internal val closeLicencesButton: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }

    internal val starsInBotNote: @Composable RowScope.() -> Unit = { Text(text = "Оплата Telegram Stars — в боте") }

    internal val unlinkButton: @Composable RowScope.() -> Unit = { Text(text = "Отвязать") }

    internal val retryAccountButton: @Composable RowScope.() -> Unit = { Text(text = "Повторить загрузку") }

    internal val refreshServersButton: @Composable RowScope.() -> Unit = { Text(text = "Обновить список") }

    internal val unlinkText: @Composable () -> Unit = {
        Text(text = "Ему потребуется повторно загрузить подписку. Освободившееся место можно использовать на другом устройстве.")
    }

    internal val buyNewButton: @Composable RowScope.() -> Unit = { Text(text = "Купить новую") }

    internal val confirmChargeButton: @Composable RowScope.() -> Unit = { Text(text = "Подтвердить списание") }

    internal val stopLoginWaitingButton: @Composable RowScope.() -> Unit = { Text(text = "Остановить ожидание") }

    internal val confirmLogoutButton: @Composable RowScope.() -> Unit = { Text(text = "Выйти") }

    internal val logoutTitle: @Composable () -> Unit = {
        Text(text = "Выйти из аккаунта?")
    }

    internal val cancelPurchaseButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val balanceTitle: @Composable () -> Unit = {
        Text(text = "Оплата с баланса")
    }

    internal val subscriptionsTitle: @Composable () -> Unit = {
        Text(text = "Выберите подписку")
    }

    internal val unlinkTitle: @Composable () -> Unit = {
        Text(text = "Отвязать устройство?")
    }

    internal val blockText: @Composable () -> Unit = {
        Text(text = "Используйте для потерянного или нежелательного устройства. Доступ будет заблокирован сервером.")
    }

    internal val licencesTitle: @Composable () -> Unit = {
        Text(text = "Лицензии компонентов")
    }

    /**
     * The LazyItemScope receiver means this can only be used as the content of a lazy list item,
     * not as a button or dialog slot.
     */
    internal val emptyThreadHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Опишите проблему. Ответ появится здесь.",
            color = muted
        )
    }

    internal val blockTitle: @Composable () -> Unit = {
        Text(text = "Заблокировать устройство?")
    }
}
