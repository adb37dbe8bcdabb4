package ru.belvilio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import ru.belvilio.android.CabinetState
import ru.belvilio.android.PrimeViewModel
import ru.belvilio.android.data.CheckoutPolicy
import ru.belvilio.android.data.DeviceLimitPolicy
import ru.belvilio.android.data.ManualProfileVisibility
import ru.belvilio.android.data.NavigationHistory
import ru.belvilio.android.data.PaymentPolicy
import ru.belvilio.android.data.VpnProfile
import ru.belvilio.android.data.objects
import ru.belvilio.android.disconnectVpn
import ru.belvilio.android.vpn.VpnPhase
import ru.belvilio.android.vpn.VpnState

/** The VPN state for rows that get only the cabinet state (ServerDelay). */
private val LocalVpnState = compositionLocalOf { VpnState() }

/**
 * The whole UI: the login screen while logged out, else the cabinet and the screens it opens.
 * [connect] starts the VPN with a profile id once the system allows it (MainActivity asks).
 */
@Composable
fun PrimeApp(vm: PrimeViewModel, connect: (String) -> Unit) {
    val state by vm.state.collectAsState()
    val vpn by vm.vpn.state.collectAsState()
    val updates by vm.updates.collectAsState()
    // A new session starts from the cabinet.
    var stack by remember(state.loggedIn) { mutableStateOf(listOf("cabinet")) }
    val open: (String) -> Unit = { stack = NavigationHistory.open(stack, it) }
    val back: () -> Unit = { stack = NavigationHistory.back(stack) }
    BackHandler(enabled = state.loggedIn && stack.size > 1, onBack = back)
    CompositionLocalProvider(LocalVpnState provides vpn) {
        Surface(Modifier.fillMaxSize(), color = Background, contentColor = ink) {
            if (!state.loggedIn) LoginScreen(vm, state)
            else when (val route = stack.last()) {
                "subscriptions" -> SubscriptionsScreen(vm, state, open, back)
                "servers" -> ServersScreen(vm, state, vpn, back)
                "devices" -> DevicesScreen(vm, state, back)
                "buy", "renew" -> PurchaseScreen(vm, state, route == "renew", back)
                "support" -> SupportScreen(vm, state, back)
                "more" -> MoreScreen(vm, state, updates, back)
                else -> CabinetScreen(vm, state, vpn, open, connect)
            }
        }
        updates.release?.let { UpdateOffer(it, { vm.downloadUpdate() }, DismissUpdateAction(vm)) }
    }
}

@Composable
private fun LoginScreen(vm: PrimeViewModel, state: CabinetState) {
    val tv = LocalIsTv.current
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // On TV the login is the QR code of a request; the view model renews it when it expires.
    if (tv) LaunchedEffect(Unit) { if (state.loginRequest == null) vm.tvLogin() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = pad(), vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(96.dp).background(green, CircleShape), contentAlignment = Alignment.Center) { shieldBox() }
        Text("PrimeVPN", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        val request = state.loginRequest
        if (tv && request != null && request.optString("bot_url").isNotBlank()) {
            QrImage(request.optString("bot_url"), 240.dp)
            Text("Отсканируйте код телефоном или введите его в боте", color = muted)
            Text(request.optString("code"), style = MaterialTheme.typography.headlineLarge, color = green)
        } else if (tv && !state.busy) {
            TvButton("Повторить загрузку", { vm.tvLogin() })
        }
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = loginOrEmailLabel, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = passwordLabel, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Action({ vm.password(login, password) }, !state.busy && login.isNotBlank() && password.isNotEmpty(), primary = true, content = loginButton)
        if (!tv) {
            if (state.waitingTelegram) {
                Text("Подтвердите вход в Telegram-боте", color = muted)
                Action({ vm.cancelTelegram() }, content = cancelLoginButton)
            } else {
                Action({ vm.telegram() }, !state.busy, content = telegramLoginButton)
            }
        }
        if (state.busy) Action(CancelLoadingAction(vm), content = CabinetLabels.stopLoginWaitingButton)
        MessageLine(state.message)
    }
}

@Composable
private fun CabinetScreen(vm: PrimeViewModel, state: CabinetState, vpn: VpnState, open: (String) -> Unit, connect: (String) -> Unit) {
    val subscription = state.subscription
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = pad(), vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("PrimeVPN", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            IconButton(RefreshAction(vm), enabled = !state.refreshing, content = refreshIcon)
        }
        if (state.busy || state.refreshing) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = green)
            Action(CancelLoadingAction(vm), content = stopWaitingButton)
        }
        MessageLine(state.message)
        PrimeCard {
            Text(subscription?.optString("title").orEmpty().ifBlank { "Подписка" }, fontWeight = FontWeight.SemiBold)
            Text(availabilityText(state.availability), color = if (state.available) green else MaterialTheme.colorScheme.error)
            subscription?.optString("expires_at")?.takeIf { it.isNotBlank() }?.let { Text("Действует до ${date(it)}", color = muted) }
            Text(DeviceLimitPolicy.usageText(subscription), color = muted)
            Row {
                TextButton({ open("subscriptions") }, content = chooseSubscriptionButton)
                if (subscription != null) TextButton({ open("renew") }) { Text("Продлить") }
            }
            if (state.account == null && !state.busy && !state.refreshing) TextButton(RefreshAction(vm), content = retryButton)
        }
        DeviceLimitPolicy.notice(state.availability, subscription)?.let { notice ->
            PrimeCard {
                Text(notice.description)
                TextButton({ open("devices") }, content = CabinetLabels.freeSlotButton)
            }
        }
        state.pendingOrder?.let { PendingOrder(vm, it, state.busy) }
        ConnectBlock(vm, state, vpn, connect)
        val selected = state.profiles.firstOrNull { it.id == state.selectedId }
        Tile({ open("servers") }) {
            ConnectionFlag(selected?.countryCode.orEmpty(), vpn.phase == VpnPhase.CONNECTED)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Сервер", color = muted, style = MaterialTheme.typography.labelSmall)
                Text(selected?.let { serverDisplayTitle(it.title) } ?: "Не выбран", fontWeight = FontWeight.SemiBold)
            }
        }
        NavRow("Устройства") { open("devices") }
        NavRow("Поддержка") { open("support") }
        NavRow("Ещё") { open("more") }
    }
}

/** Connect / disconnect with the VPN phase, latency and traffic. */
@Composable
private fun ConnectBlock(vm: PrimeViewModel, state: CabinetState, vpn: VpnState, connect: (String) -> Unit) {
    val on = vpn.phase != VpnPhase.DISCONNECTED && vpn.phase != VpnPhase.ERROR
    val toggle = { if (on) vm.disconnectVpn() else connect(state.selectedId) }
    val enabled = on || (state.available && state.selectedId.isNotBlank())
    val label = if (on) "Отключить" else "Подключить"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (LocalIsTv.current) {
            val focus = remember { FocusRequester() }
            TvCircleButton({ if (enabled) toggle() }, 140.dp, if (on) green else panel, focusRequester = focus) {
                Icon(Icons.Rounded.PowerSettingsNew, label, Modifier.size(56.dp), tint = if (on) Background else green)
            }
            LaunchedEffect(Unit) { requestConfirmFocus(focus) }
        } else {
            Button(toggle, Modifier.fillMaxWidth(), enabled = enabled) {
                Icon(Icons.Rounded.PowerSettingsNew, null)
                Spacer(Modifier.width(8.dp))
                Text(label)
            }
        }
        Text(phaseText(vpn.phase), color = if (vpn.phase == VpnPhase.CONNECTED) green else ink, fontWeight = FontWeight.SemiBold)
        if (vpn.phase == VpnPhase.CONNECTED) {
            Text("${vpn.latencyMs} мс · ↓ ${bytes(vpn.rxBytes)} · ↑ ${bytes(vpn.txBytes)}", color = muted)
        }
        if (vpn.phase == VpnPhase.ERROR && vpn.message.isNotBlank()) Text(vpn.message, color = MaterialTheme.colorScheme.error)
    }
}

/** The order waiting for payment; a balance order waits for the user's confirmation. */
@Composable
private fun PendingOrder(vm: PrimeViewModel, order: JSONObject, busy: Boolean) {
    PrimeCard {
        if (order.optString("status") == "awaiting_balance_confirmation") {
            ProvideTextStyle(MaterialTheme.typography.titleMedium, CabinetLabels.balanceTitle)
            Text("Будет списано ${order.optString("amount")} ₽ с реферального баланса")
            Row {
                Button(ConfirmBalanceAction(vm), enabled = !busy, content = CabinetLabels.confirmChargeButton)
                TextButton(CancelBalanceConfirmationAction(vm), enabled = !busy, content = CabinetLabels.cancelBalanceButton)
            }
        } else {
            Text("Заказ ожидает оплаты", fontWeight = FontWeight.SemiBold)
            Text("Статус обновится после подтверждения сервера", color = muted)
        }
    }
}

@Composable
private fun SubscriptionsScreen(vm: PrimeViewModel, state: CabinetState, open: (String) -> Unit, back: () -> Unit) {
    val subscriptions = remember(state.account) {
        state.account?.objects("subscriptions").orEmpty().sortedWith(ActiveStatusComparator())
    }
    val current = state.subscription?.optLong("id")
    Page(CabinetLabels.subscriptionsTitle, state, back) {
        if (state.account == null) item { Action(RefreshAction(vm), !state.busy, content = CabinetLabels.retryAccountButton) }
        items(subscriptions.size, ItemKeyFunction({ (it as JSONObject).optLong("id") }, subscriptions), NullContentType) { index ->
            val subscription = subscriptions[index]
            val id = subscription.optLong("id")
            PrimeCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(subscription.optString("title"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    if (id == current) Icon(Icons.Rounded.CheckCircle, "Выбран", tint = green)
                }
                Text("${availabilityText(subscription.optString("status"))} · до ${date(subscription.optString("expires_at"))}", color = muted)
                Text(DeviceLimitPolicy.usageText(subscription), color = muted)
                TextButton({ vm.selectSubscription(id); back() }, enabled = !state.busy, content = chooseSubscriptionButton)
            }
        }
        item { Action({ open("buy") }, primary = true, content = CabinetLabels.buyNewButton) }
    }
}

@Composable
private fun ServersScreen(vm: PrimeViewModel, state: CabinetState, vpn: VpnState, back: () -> Unit) {
    val tv = LocalIsTv.current
    val group = remember { mutableStateOf("ordinary") }
    var query by remember { mutableStateOf("") }
    val shown = state.profiles.filter {
        ManualProfileVisibility.visible(it) && it.group == group.value && it.title.contains(query.trim(), ignoreCase = true)
    }
    Page({ Text("Серверы") }, state, back) {
        item {
            TabRow(if (group.value == "lte") 1 else 0, containerColor = Background, contentColor = green) {
                Tab(group.value == "ordinary", { group.value = "ordinary" }, text = locationsLabel)
                Tab(group.value == "lte", { group.value = "lte" }, text = lteBypassLabel)
            }
        }
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = searchLocationTitle, leadingIcon = searchIcon, singleLine = true)
        }
        items(shown.size, ItemKeyFunction({ (it as VpnProfile).id }, shown), ItemContentTypeFunction({ (it as VpnProfile).isAuto }, shown)) { index ->
            val profile = shown[index]
            if (tv) {
                // Called through its own type: as a plain composable lambda the row's class has no
                // matching invoke.
                TvSurface(SelectProfileAction(vm, profile, back), Modifier.fillMaxWidth(), enabled = state.available) {
                    TvServerRow(profile, vpn, profile.id == state.selectedId, group).invoke()
                }
            } else {
                ServersItem(profile, vpn, state) { SelectProfileAction(vm, it, back)() }
            }
        }
        item { TextButton({ vm.refresh() }, content = CabinetLabels.refreshServersButton) }
    }
}

@Composable
private fun DevicesScreen(vm: PrimeViewModel, state: CabinetState, back: () -> Unit) {
    val subscription = state.subscription
    val devices = remember(subscription) { subscription?.objects("devices").orEmpty() }
    val revoke = remember { mutableStateOf<JSONObject?>(null) }
    val block = remember { mutableStateOf<JSONObject?>(null) }
    val notice = DeviceLimitPolicy.notice(state.availability, subscription)
    Page({ Text("Устройства") }, state, back) {
        item { Text(DeviceLimitPolicy.usageText(subscription), color = muted) }
        if (notice != null) item { PrimeCard { Text(notice.description) } }
        items(devices.size, DevicesKeyFunction({ it.optString("id") }, devices), DevicesContentTypeFunction(DevicesNullContentType(), devices)) { index ->
            DevicesItemContent(devices, state, revoke, block)(this, index)
        }
        item { Action({ vm.manageDevices() }, content = manageButton) }
        if (notice?.canBuy ?: (subscription?.optString("status") == "active")) item { AddDevices(vm, state) }
    }
    revoke.value?.let { device ->
        AlertDialog(
            onDismissRequest = { revoke.value = null },
            confirmButton = { TextButton({ revoke.value = null; vm.unlink(device.optLong("id")) }, content = CabinetLabels.confirmUnlinkButton) },
            dismissButton = { TextButton({ revoke.value = null }, content = CabinetLabels.cancelUnlinkButton) },
            title = CabinetLabels.unlinkTitle,
            text = CabinetLabels.unlinkText,
        )
    }
    block.value?.let { device ->
        AlertDialog(
            onDismissRequest = { block.value = null },
            confirmButton = { TextButton({ block.value = null; vm.block(device.optLong("id")) }, content = CabinetLabels.confirmBlockButton) },
            dismissButton = { TextButton({ block.value = null }, content = CabinetLabels.cancelBlockButton) },
            title = CabinetLabels.blockTitle,
            text = CabinetLabels.blockText,
        )
    }
}

/** Extra device slots for the selected subscription, paid by card or SBP. */
@Composable
private fun AddDevices(vm: PrimeViewModel, state: CabinetState) {
    val methods = PaymentPolicy.deviceMethods(state.account ?: JSONObject())
    var count by remember { mutableIntStateOf(1) }
    var method by remember { mutableStateOf(methods.firstOrNull()?.optString("code").orEmpty()) }
    PrimeCard {
        Counter(count, 10) { count = it }
        MethodChoice(methods, method) { method = it }
        Button({ vm.addDevices(count, method) }, enabled = !state.busy && method.isNotBlank(), content = CabinetLabels.buyDevicesButton)
    }
}

@Composable
private fun PurchaseScreen(vm: PrimeViewModel, state: CabinetState, renew: Boolean, back: () -> Unit) {
    val account = state.account ?: JSONObject()
    val tariffs = account.objects("tariffs")
    val renewalId = if (renew) CheckoutPolicy.renewalTarget(account.objects("subscriptions"), state.subscription?.optLong("id")) else null
    var code by remember { mutableStateOf(tariffs.firstOrNull()?.optString("code").orEmpty()) }
    var devices by remember { mutableIntStateOf(1) }
    val tariff = tariffs.firstOrNull { it.optString("code") == code }
    val methods = tariff?.let { PaymentPolicy.subscriptionMethods(account, it) }.orEmpty()
    var chosen by remember { mutableStateOf("") }
    val method = chosen.takeIf { c -> methods.any { it.optString("code") == c } } ?: methods.firstOrNull()?.optString("code").orEmpty()
    val quote = tariff?.let { PaymentPolicy.quote(it, method, devices) }
    // The tariff prices each device count it sells; more than the largest is not offered.
    val maxDevices = tariff?.optJSONObject("device_prices_rub")?.keys()?.asSequence()?.mapNotNull { it.toIntOrNull() }?.maxOrNull() ?: 1
    Page({ Text(if (renewalId != null) "Продление: ${state.subscription?.optString("title").orEmpty()}" else "Новая подписка") }, state, back) {
        state.pendingOrder?.let { item { PendingOrder(vm, it, state.busy) } }
        items(tariffs.size) { index ->
            val item = tariffs[index]
            Choice(item.optString("code") == code, { code = item.optString("code") }) {
                Column {
                    Text(item.optString("title"), fontWeight = FontWeight.SemiBold)
                    Text("${item.optInt("days")} дн. · ${item.optString("price_rub")} ₽", color = muted)
                }
            }
        }
        item { Counter(devices.coerceAtMost(maxDevices), maxDevices) { devices = it } }
        item { MethodChoice(methods, method) { chosen = it } }
        quote?.let { item { Text("К оплате: ${it.amount} ${it.currency}", style = MaterialTheme.typography.titleMedium) } }
        item {
            Action({ vm.checkout(code, method, devices.coerceAtMost(maxDevices), renewalId) }, !state.busy && quote != null, primary = true) { Text("Оплатить") }
        }
        item {
            Row(content = CabinetLabels.starsInBotNote)
            Action(BotAction(vm), content = CabinetLabels.starsInBotButton)
        }
        item { TextButton(back, content = CabinetLabels.cancelPurchaseButton) }
    }
}

@Composable
private fun SupportScreen(vm: PrimeViewModel, state: CabinetState, back: () -> Unit) {
    LaunchedEffect(Unit) { vm.support() }
    val messages = state.support?.objects("messages").orEmpty()
    Page({ Text("Поддержка") }, state, back) {
        if (messages.isEmpty()) item(content = CabinetLabels.emptyThreadHint)
        items(messages.size, SupportKeyFunction({ it.optString("id").ifBlank { it.toString() } }, messages), SupportContentTypeFunction(SupportNullContentType(), messages)) { index ->
            SupportItemContent(messages)(this, index)
        }
        item {
            OutlinedTextField(state.supportDraft, { vm.supportDraft(it) }, Modifier.fillMaxWidth(), label = CabinetLabels.messageLabel, minLines = 2)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank message is not sent.
                Action({ vm.sendSupport(state.supportDraft) }, !state.busy && state.supportDraft.isNotBlank(), primary = true, content = CabinetLabels.sendButton)
                Action({ vm.support() }, !state.busy, content = CabinetLabels.reloadThreadButton)
            }
        }
    }
}

@Composable
private fun MoreScreen(vm: PrimeViewModel, state: CabinetState, updates: PrimeViewModel.UpdateState, back: () -> Unit) {
    val context = LocalContext.current
    val vpn = LocalVpnState.current
    var licences by remember { mutableStateOf<String?>(null) }
    var logout by remember { mutableStateOf(false) }
    Page({ Text("Ещё") }, state, back) {
        item {
            PrimeCard {
                Text("Диагностика", fontWeight = FontWeight.SemiBold)
                Text(remember(state, vpn) { vm.diagnostics() }, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
        item { Action({ licences = loadLicenseText(context) }) { CabinetLabels.licencesTitle() } }
        item { Action(BotAction(vm), content = CabinetLabels.termsInBotButton) }
        item {
            Action({ vm.checkUpdate(true) }, !updates.checking) { Text("Проверить обновления") }
            if (updates.message.isNotBlank()) Text(updates.message, color = muted)
        }
        item { Action({ logout = true }, content = CabinetLabels.logoutButton) }
    }
    licences?.let { text ->
        AlertDialog(
            onDismissRequest = { licences = null },
            confirmButton = { TextButton({ licences = null }, content = CabinetLabels.closeLicencesButton) },
            title = CabinetLabels.licencesTitle,
            text = { Text(text, Modifier.verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall) },
        )
    }
    if (logout) {
        AlertDialog(
            onDismissRequest = { logout = false },
            confirmButton = { TextButton({ logout = false; LogoutAction(vm)() }, content = CabinetLabels.confirmLogoutButton) },
            dismissButton = { TextButton({ logout = false }, content = CabinetLabels.cancelLogoutButton) },
            title = CabinetLabels.logoutTitle,
            text = CabinetLabels.logoutText,
        )
    }
}

/** A screen opened from the cabinet: back, title, message line, then its rows. */
@Composable
private fun Page(title: @Composable () -> Unit, state: CabinetState, back: () -> Unit, rows: LazyListScope.() -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = pad()),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(back, content = backIcon)
                ProvideTextStyle(MaterialTheme.typography.titleLarge, title)
            }
        }
        if (state.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth(), color = green) }
        if (state.message.isNotBlank()) item { MessageLine(state.message) }
        rows()
    }
}

/** A button: a focusable surface on TV, a Material button elsewhere. */
@Composable
private fun Action(onClick: () -> Unit, enabled: Boolean = true, primary: Boolean = false, content: @Composable RowScope.() -> Unit) {
    when {
        LocalIsTv.current -> TvSurface(onClick, shape = RoundedCornerShape(28.dp), color = if (primary) green else panel, enabled = enabled) {
            Row(Modifier.padding(horizontal = 24.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, content = content)
        }
        primary -> Button(onClick, enabled = enabled, content = content)
        else -> OutlinedButton(onClick, enabled = enabled, content = content)
    }
}

/** A full-width clickable panel row. */
@Composable
private fun Tile(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val inner: @Composable () -> Unit = { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, content = content) }
    if (LocalIsTv.current) TvSurface(onClick, Modifier.fillMaxWidth(), content = inner)
    else Surface(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = panel, contentColor = ink, content = inner)
}

@Composable
private fun NavRow(text: String, onClick: () -> Unit) {
    if (LocalIsTv.current) TvButton(text, onClick, Modifier.fillMaxWidth())
    else Tile(onClick) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun Choice(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, null)
        Spacer(Modifier.width(8.dp))
        content()
    }
}

@Composable
private fun MethodChoice(methods: List<JSONObject>, method: String, choose: (String) -> Unit) {
    Column {
        methods.forEach { item ->
            val code = item.optString("code")
            Choice(code == method, { choose(code) }) { Text(item.optString("title").ifBlank { code }) }
        }
    }
}

@Composable
private fun Counter(count: Int, max: Int, change: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton({ change(count - 1) }, enabled = count > 1) { Icon(Icons.Rounded.Remove, "Меньше") }
        Text("Устройств: $count")
        IconButton({ change(count + 1) }, enabled = count < max) { Icon(Icons.Rounded.Add, "Больше") }
    }
}

@Composable
private fun MessageLine(text: String) {
    if (text.isNotBlank()) Text(text, color = ink, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun pad() = if (LocalIsTv.current) 48.dp else 16.dp

private fun availabilityText(value: String) = when (value) {
    "active" -> "Подписка активна"
    "device_limit" -> "Достигнут лимит устройств"
    "expired" -> "Подписка истекла"
    "blocked" -> "Подписка недоступна"
    "choose_subscription" -> "Подписка не выбрана"
    "not_loaded" -> "Подписка ещё не загружена"
    else -> "Нет данных о подписке"
}

private fun phaseText(phase: VpnPhase) = when (phase) {
    VpnPhase.DISCONNECTED -> "Отключено"
    VpnPhase.CONNECTING -> "Подключение…"
    VpnPhase.CHECKING -> "Проверка соединения…"
    VpnPhase.CONNECTED -> "Подключено"
    VpnPhase.RECOVERING -> "Восстановление…"
    VpnPhase.ERROR -> "Ошибка"
}

private fun bytes(value: Long): String = when {
    value >= 1L shl 30 -> "%.1f ГБ".format(value / (1L shl 30).toDouble())
    value >= 1L shl 20 -> "%.1f МБ".format(value / (1L shl 20).toDouble())
    value >= 1024 -> "${value / 1024} КБ"
    else -> "$value Б"
}

// Servers: what the rows show, derived from the profile's title and xray config.

/** How far a server's transport is supported. */
enum class SupportTier { STABLE, EXPERIMENTAL }

/** What a profile says of its server beyond the title. */
class ServerIdentity(val supportTier: SupportTier)

private val VpnProfile.firstOutbound: JSONObject?
    get() = config.optJSONArray("outbounds")?.optJSONObject(0)

private val VpnProfile.network: String
    get() = firstOutbound?.optJSONObject("streamSettings")?.optString("network").orEmpty().trim().lowercase()

/** The ISO code spelled by the first flag emoji of the title ("🇩🇪 Берлин" -> "DE"), or "". */
val VpnProfile.countryCode: String
    get() {
        val points = title.codePoints().toArray()
        for (i in 0 until points.size - 1) {
            val first = points[i] - 0x1F1E6
            val second = points[i + 1] - 0x1F1E6
            if (first in 0..25 && second in 0..25) return "${'A' + first}${'A' + second}"
        }
        return ""
    }

/** "protocol/network" of the first outbound ("vless/tcp"); "auto" for the automatic profile. */
val VpnProfile.protocolLabel: String
    get() = if (isAuto) "auto" else listOf(firstOutbound?.optString("protocol").orEmpty(), network).filter { it.isNotBlank() }.joinToString("/")

/** Transports other than tcp/raw, ws and grpc count as experimental. */
val VpnProfile.identity: ServerIdentity
    get() = ServerIdentity(if (!isAuto && network !in setOf("", "tcp", "raw", "ws", "grpc")) SupportTier.EXPERIMENTAL else SupportTier.STABLE)

/** "vless/tcp" -> "VLESS · TCP"; "auto" -> "Авто". */
fun String.protocolUiLabel(): String =
    if (this == "auto") "Авто" else split('/').filter { it.isNotBlank() }.joinToString(" · ") { it.uppercase() }.ifBlank { "—" }

/** The protocol line of a TV server row. */
fun tvProtocol(profile: VpnProfile): String =
    profile.protocolLabel.protocolUiLabel() + if (profile.identity.supportTier == SupportTier.EXPERIMENTAL) " · Experimental" else ""

/** The flag emoji of a two-letter country code; "" for anything else. */
fun serverFlagEmoji(countryCode: String): String =
    if (countryCode.length != 2 || !countryCode.all { it in 'A'..'Z' }) "" else buildString {
        countryCode.forEach { appendCodePoint(0x1F1E6 + (it - 'A')) }
    }

/** The title without its flag emoji (the row shows the flag apart). */
fun serverDisplayTitle(title: String): String =
    buildString { title.codePoints().filter { it !in 0x1F1E6..0x1F1FF }.forEach { appendCodePoint(it) } }.trim().ifBlank { title }

/** The country code in a circle, green while the tunnel runs through this server. */
@Composable
fun ConnectionFlag(countryCode: String, active: Boolean) {
    val tint = if (active) green else muted
    Box(
        Modifier.size(40.dp).background(if (active) green.copy(alpha = 0.16f) else Background, CircleShape).border(1.dp, tint, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (countryCode.isBlank()) Icon(Icons.Rounded.Public, null, tint = tint)
        else Text(countryCode, color = if (active) green else ink, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ServersTransportPill(text: String, highlighted: Boolean = true) {
    val tint = if (highlighted) green else muted
    Surface(shape = RoundedCornerShape(50), color = tint.copy(alpha = 0.14f)) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = tint, style = MaterialTheme.typography.labelSmall)
    }
}

/** Latency while connected through this server, else a mark on the selected one. */
@Composable
fun ServerDelay(state: CabinetState, item: VpnProfile) {
    val vpn = LocalVpnState.current
    if (vpn.phase == VpnPhase.CONNECTED && vpn.profileId == item.id) {
        Text("${vpn.latencyMs} мс", color = green, style = MaterialTheme.typography.labelMedium)
    } else if (state.selectedId == item.id) {
        Icon(Icons.Rounded.CheckCircle, "Выбран", tint = green)
    }
}

/** «Отвязать» in a device row. */
@Composable
fun RowScope.RevokeLabel() = CabinetLabels.unlinkButton(this)

/** «Заблокировать» in a device row. */
@Composable
fun RowScope.BlockLabel() = CabinetLabels.blockButton(this)
