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
object ComposableSingletonsCabinetScreensKt {
    /**
     * Five separate "Отмена" lambdas exist here and below. Each is its own instance, so editing
     * one label leaves the others unchanged.
     */
    internal val lambda1145157712: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda1193356343: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda1239604927: @Composable RowScope.() -> Unit = { Text(text = "Отправить") }

    internal val lambda129464919: @Composable () -> Unit = { Text(text = "Сообщение") }

    /**
     * The colour is read from MaterialTheme inside the lambda. It therefore resolves at
     * composition time and follows the theme around the call site, not any theme present when the
     * object was created.
     */
    internal val lambda1311304093: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отвязать устройство",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val lambda1399787106: @Composable () -> Unit = {
        Text(text = "VPN будет отключён, локальный вход и данные подписки удалены. Если сети нет, выход на сервере завершится после подключения.")
    }

    internal val lambda1470503900: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda1582333065: @Composable RowScope.() -> Unit = { Text(text = "Освободить место") }

    internal val lambda1667782376: @Composable RowScope.() -> Unit = { Text(text = "Выйти из аккаунта") }

    internal val lambda1753477383: @Composable RowScope.() -> Unit = { Text(text = "Заблокировать") }

    internal val lambda1970370174: @Composable RowScope.() -> Unit = {
        Text(
            text = "Заблокировать устройство",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val lambda1995045100: @Composable RowScope.() -> Unit = { Text(text = "Обновить переписку") }

    internal val lambda2068488884: @Composable RowScope.() -> Unit = { Text(text = "Докупить устройства") }

    internal val lambda2095726964: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda2127149399: @Composable RowScope.() -> Unit = { Text(text = "Оплатить Telegram Stars в боте") }

    internal val lambda321500499: @Composable RowScope.() -> Unit = { Text(text = "Условия и выплаты в боте") }

    internal val lambda485403139: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }

    internal val lambda616534211: @Composable RowScope.() -> Unit = { Text(text = "Оплата Telegram Stars — в боте") }

    internal val lambda619862352: @Composable RowScope.() -> Unit = { Text(text = "Отвязать") }

    internal val lambda646141759: @Composable RowScope.() -> Unit = { Text(text = "Повторить загрузку") }

    internal val lambda757088850: @Composable RowScope.() -> Unit = { Text(text = "Обновить список") }

    internal val lambda76410824: @Composable () -> Unit = {
        Text(text = "Ему потребуется повторно загрузить подписку. Освободившееся место можно использовать на другом устройстве.")
    }

    internal val lambda905391671: @Composable RowScope.() -> Unit = { Text(text = "Купить новую") }

    internal val lambda928434045: @Composable RowScope.() -> Unit = { Text(text = "Подтвердить списание") }

    internal val lambda935366835: @Composable RowScope.() -> Unit = { Text(text = "Остановить ожидание") }

    internal val lambda982456794: @Composable RowScope.() -> Unit = { Text(text = "Выйти") }

    internal val lambda991720095: @Composable () -> Unit = {
        Text(text = "Выйти из аккаунта?")
    }

    internal val lambda1092201998: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda1233446289: @Composable () -> Unit = {
        Text(text = "Оплата с баланса")
    }

    internal val lambda1265680930: @Composable () -> Unit = {
        Text(text = "Выберите подписку")
    }

    internal val lambda159758999: @Composable () -> Unit = {
        Text(text = "Отвязать устройство?")
    }

    internal val lambda24385679: @Composable () -> Unit = {
        Text(text = "Используйте для потерянного или нежелательного устройства. Доступ будет заблокирован сервером.")
    }

    internal val lambda512088932: @Composable () -> Unit = {
        Text(text = "Лицензии компонентов")
    }

    /**
     * The LazyItemScope receiver means this can only be used as the content of a lazy list item,
     * not as a button or dialog slot.
     */
    internal val lambda637945857: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Опишите проблему. Ответ появится здесь.",
            color = muted
        )
    }

    internal val lambda649681106: @Composable () -> Unit = {
        Text(text = "Заблокировать устройство?")
    }
}
