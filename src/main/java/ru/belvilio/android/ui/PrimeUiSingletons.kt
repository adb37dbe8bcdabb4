/*
 * Defines reusable Compose content slots as top-level lambdas: icons, field labels, titles and
 * button contents with Russian text. Each val is created once, so every caller passes the same
 * lambda instance instead of building a new one on each recomposition. The `RowScope` ones match
 * the content slot of Material3 buttons, and the others fit label, title or icon slots.
 */
package ru.belvilio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The description string is what accessibility services read for this icon.
 */
val backIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ArrowBack, "Назад") }
/**
 * The tint comes from `green` and overrides the icon's default content color.
 */
val refreshIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Refresh, "Обновить подписку", tint = green) }
val stopWaitingButton: @Composable RowScope.() -> Unit = { Text("Остановить ожидание") }
/**
 * The null description marks the shield as decorative for accessibility, and `Box` centers the
 * 55dp icon inside itself.
 */
val shieldBox: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Shield, null, Modifier.size(55.dp), tint = Background) } }
val telegramLoginButton: @Composable RowScope.() -> Unit = { Text("Войти через Telegram") }
val cancelLoginButton: @Composable RowScope.() -> Unit = { Text("Отменить вход") }
val loginOrEmailLabel: @Composable () -> Unit = { Text("Логин или email") }
val passwordLabel: @Composable () -> Unit = { Text("Пароль") }
val loginButton: @Composable RowScope.() -> Unit = { Text("Войти") }
val manageButton: @Composable RowScope.() -> Unit = { Text("Управлять") }
val searchLocationTitle: @Composable () -> Unit = { Text("Поиск локации") }
/**
 * The null description means screen readers skip this icon, so the surrounding field or title must
 * describe the search.
 */
val searchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, null) }
val locationsLabel: @Composable () -> Unit = { Text("Локации") }
val lteBypassLabel: @Composable () -> Unit = { Text("LTE-обходы") }
val retryButton: @Composable RowScope.() -> Unit = { Text("Повторить загрузку") }
val chooseSubscriptionButton: @Composable RowScope.() -> Unit = { Text("Выбрать подписку") }
