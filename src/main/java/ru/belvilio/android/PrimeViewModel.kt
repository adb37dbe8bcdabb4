/*
 * Connects the screen state to login, account, payment, VPN and app-update work. Screen state
 * lives in CabinetMemory. User actions go through action(), which marks the state busy and
 * launches the work with a fresh workEpoch and the current session generation. Links for the UI to
 * open pass through one buffered channel. While the app is in the foreground, one polling loop
 * checks a stored Telegram login request and a stored pending order, and a second loop asks every
 * five minutes whether a background refresh is due. Any change to stored session or order data is
 * followed by loadCache so the state is read again.
 */
package ru.belvilio.android

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import ru.belvilio.android.data.ApiException
import ru.belvilio.android.data.AppUpdate
import ru.belvilio.android.data.AppUpdates
import ru.belvilio.android.data.DeviceLimitPolicy
import ru.belvilio.android.data.ForegroundExchange
import ru.belvilio.android.data.PendingOrderPolicy
import ru.belvilio.android.data.Pkce
import ru.belvilio.android.data.UpdatePolicy
import ru.belvilio.android.data.parseIsoInstant
import ru.belvilio.android.vpn.VpnController
import ru.belvilio.android.vpn.VpnPhase

class PrimeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast fails with ClassCastException if the application class is not PrimeApplication.
     */
    val app = (application as PrimeApplication).container
    val vpn = VpnController(application)
    internal val memory = CabinetMemory(app.api)
    val state = memory.state
    /**
     * The buffered channel lets send() return without waiting unless the buffer is full;
     * receiveAsFlow delivers each link to only one collector.
     */
    private val links = Channel<String>(Channel.BUFFERED)
    val openLinks = links.receiveAsFlow()
    /**
     * Together with refreshJob and updateJob, this keeps at most one such coroutine running: each
     * starter returns early while its job is active.
     */
    private var polling: Job? = null
    private var refreshJob: Job? = null
    private var activeAction: Job? = null
    /**
     * action, cancelLoading and logout all increment this counter; action hands its value to
     * runActionWithTimeout with the session generation.
     */
    internal var workEpoch = 0L
    /**
     * Both the polling loop and restartPolling read this flag, so clearing it stops polling at the
     * next check without cancelling the job.
     */
    private var foreground = false
    private var foregroundRefresh: Job? = null
    /**
     * Each loadCache passes a new, increasing generation to readCacheAndApply together with the
     * session generation read at call time.
     */
    internal val cacheEpoch = AtomicLong()
    /**
     * The ABI list keeps the order of Build.SUPPORTED_ABIS, which lists the device's preferred ABI
     * first.
     */
    internal val appUpdates = AppUpdates(
        app.api,
        app.store,
        BuildConfig.VERSION_CODE,
        UpdatePolicy.abi(Build.SUPPORTED_ABIS.toList()),
    )
    private val exchangeGate = ForegroundExchange()
    private val _updates = MutableStateFlow(UpdateState())
    val updates = _updates.asStateFlow()
    private var updateJob: Job? = null
    /**
     * When true, an expired or rejected Telegram request is replaced through tvLogin(true) rather
     * than cancelled with a message.
     */
    var tv = false

    /**
     * The cache load is started before the collector, and the collector reports every VPN status
     * to a new VpnErrorCollector; reaching CONNECTED while logged in restarts polling, which does
     * nothing in the background or if polling is already running.
     */
    init {
        loadCache()
        app.scheduleRefresh()
        viewModelScope.launch {
            vpn.state.collect { status ->
                VpnErrorCollector(this@PrimeViewModel).emit(status)
                if (status.phase == VpnPhase.CONNECTED && state.value.loggedIn) restartPolling()
            }
        }
    }

    fun checkUpdate(manual: Boolean = false) {
        // A call made while a check is running is dropped, so a manual check during an automatic
        // one shows no message of its own.
        if (updateJob?.isActive == true) return
        _updates.update { it.copy(checking = true, message = "") }
        updateJob = viewModelScope.launch {
            try {
                // A null result leaves the state unchanged apart from the checking flag; a
                // non-null one replaces the whole UpdateState, so a manual check with no release
                // reports that the installed version is current.
                val check = withTimeout(45_000) { checkUpdateResult(manual) }
                if (check != null) _updates.value = UpdateState(check.release, message = if (manual && check.release == null) "Установлена актуальная версия" else "")
            } catch (error: TimeoutCancellationException) {
                if (manual) _updates.update { it.copy(message = "Сервер долго не отвечает. Повторите проверку позже") }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (manual) _updates.update { it.copy(message = "Не удалось проверить обновления. Повторите позже") }
            } finally {
                _updates.update { it.copy(checking = false) }
            }
        }
    }

    fun dismissUpdate() {
        val release = _updates.value.release
        // The dismissal is saved by version code on IO, while the release is removed from the
        // state at once without waiting for the write.
        if (release != null) viewModelScope.launch(Dispatchers.IO) { appUpdates.dismiss(release.versionCode) }
        _updates.update { it.copy(release = null) }
    }

    fun downloadUpdate() {
        val release = _updates.value.release ?: return
        // Dismissing first stops the same release from being offered again once its download link
        // has been handed out.
        dismissUpdate()
        viewModelScope.launch { links.send(release.downloadUrl) }
    }

    /**
     * The session and generation are read before launch, so the order of calls, not the order the
     * coroutines run in, decides which read is newest.
     */
    internal fun loadCache() {
        val session = app.api.sessionGeneration()
        val generation = cacheEpoch.incrementAndGet()
        viewModelScope.launch {
            readCacheAndApply(generation, session)
            restartPolling()
        }
    }

    /**
     * The busy check drops a second action, and the epoch and session are captured before busy is
     * set and the work starts.
     */
    private fun action(block: suspend (Long) -> Unit) {
        if (state.value.busy) return
        val epoch = ++workEpoch
        val session = app.api.sessionGeneration()
        memory.update { it.copy(busy = true, message = "") }
        activeAction = viewModelScope.launch { runActionWithTimeout(epoch, this@PrimeViewModel, block, session) }
    }
    /**
     * A user refresh asks for reconcile; the foreground timer refresh does not, and either is
     * skipped while one is already running.
     */
    fun refresh() = backgroundRefresh(true)
    private fun backgroundRefresh(reconcile: Boolean) {
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch { runBackgroundRefresh(reconcile) }
    }
    /**
     * Raising workEpoch makes the cancelled action's epoch stale before its job is cancelled; busy
     * is then cleared directly here.
     */
    fun cancelLoading() {
        workEpoch += 1
        activeAction?.cancel()
        loadCache()
        memory.update { it.copy(busy = false, message = "Ожидание остановлено. Можно повторить обновление") }
    }
    /**
     * Both name and model carry Build.MODEL.
     */
    internal fun device() = JSONObject().put("hwid", app.hwid).put("name", Build.MODEL).put("model", Build.MODEL).put("os_version", Build.VERSION.RELEASE).put("app_version", BuildConfig.VERSION_NAME)

    /**
     * beginAuthentication runs before the cache reload and action, and its session goes to
     * passwordAccepted.
     */
    fun password(identifier: String, password: String) = if (!state.value.busy) {
        val session = app.api.beginAuthentication()
        loadCache()
        action {
            // NonCancellable keeps cancelLoading or a timeout from interrupting the credential
            // exchange part-way; only an accepted result reloads the cache and refreshes the
            // account.
            val accepted = withContext(NonCancellable) {
                passwordAccepted(identifier, password, session)
            }
            if (!accepted) return@action
            withContext(Dispatchers.Main) { loadCache() }
            app.account.refresh()
        }
    } else Unit

    fun telegram() = if (!state.value.busy) {
        val session = app.api.beginAuthentication()
        action {
            // Only the challenge goes to the server; the verifier is added to the saved request so
            // the later exchange can present it.
            val verifier = Pkce.verifier()
            val request = app.api.request("POST", "/auth/telegram/requests", JSONObject().put("code_challenge", Pkce.challenge(verifier)).put("device", device()), false)
            request.put("verifier", verifier)
            // If saving fails, no bot link is opened and polling is not restarted.
            if (!app.api.saveTelegram(request, session)) return@action
            links.send(request.getString("bot_url"))
            withContext(Dispatchers.Main) { restartPolling() }
        }
    } else Unit

    /**
     * force bypasses the waiting check, which the polling loop uses to replace an expired or
     * rejected request; this request asks for a code and opens no link.
     */
    fun tvLogin(force: Boolean = false) = if (!state.value.busy && (force || !state.value.waitingTelegram)) {
        val session = app.api.beginAuthentication()
        action {
            val verifier = Pkce.verifier()
            val request = app.api.request("POST", "/auth/telegram/requests", JSONObject().put("code_challenge", Pkce.challenge(verifier)).put("device", device()).put("with_code", true), false)
            request.put("verifier", verifier)
            if (app.api.saveTelegram(request, session)) withContext(Dispatchers.Main) { restartPolling() }
        }
    } else Unit

    fun reportProblem(message: String) { memory.update { it.copy(message = message) } }
    fun cancelTelegram() { app.api.cancelAuthentication(); loadCache() }

    /**
     * On activation, the update check, polling and revocation scheduling start, and the refresh
     * loop is replaced. The loop checks isRefreshDue on IO right away and then every 300000 ms.
     * Going to the background cancels the loop and any update check, and polling stops through the
     * flag.
     */
    fun foreground(active: Boolean) {
        foreground = active; exchangeGate.foreground(active)
        if (active) {
            checkUpdate()
            restartPolling(); app.scheduleRevocations()
            foregroundRefresh?.cancel()
            foregroundRefresh = viewModelScope.launch {
                while (isActive) {
                    val due = withContext(Dispatchers.IO) { isRefreshDue() }; if (due) backgroundRefresh(false); delay(5 * 60_000)
                }
            }
        } else { foregroundRefresh?.cancel(); updateJob?.cancel() }
    }

    /**
     * Each pass handles a stored login request, then the pending order, then waits 2 s while a
     * login is pending or 5 s otherwise.
     */
    internal fun restartPolling() {
        if (!foreground || polling?.isActive == true) return
        polling = viewModelScope.launch {
            while (isActive && foreground) {
                val pending = app.store.read("telegram-login")
                if (pending != null) {
                    // A request without an attempt is checked as attempt -1.
                    val pendingAttempt = pending.optLong("attempt", -1)
                    try {
                        // A request that is no longer the current attempt reloads the cache and
                        // ends the whole loop, order polling included, until something calls
                        // restartPolling again.
                        if (!app.api.authenticationCurrent(pendingAttempt)) { loadCache(); return@launch }
                        // Either branch ends the loop; the TV branch starts a new request, whose
                        // save restarts polling.
                        if (parseIsoInstant(pending.getString("expires_at")).isBefore(Instant.now())) {
                            if (tv) tvLogin(true) else {
                                app.api.cancelAuthentication()
                                memory.update { it.copy(message = "Время входа истекло. Создайте новый запрос") }
                                loadCache()
                            }
                            return@launch
                        }
                        // Only an explicit true finishes the login; false or null keep the loop
                        // polling.
                        if (exchangeGate.complete { telegramAccepted(pending, pendingAttempt) } == true) { vpn.disconnect(); loadCache(); refresh() }
                    } catch (e: ApiException) {
                        // Statuses 400, 401, 403 and 410 count only while the attempt is still
                        // current. The phone path cancels and keeps looping, and the TV path
                        // replaces the request and ends the loop. Other errors are ignored, and
                        // the next pass retries.
                        if (app.api.authenticationCurrent(pendingAttempt) && e.status in setOf(400, 401, 403, 410)) if (!tv) {
                            app.api.cancelAuthentication(); memory.update { it.copy(message = "Запрос входа недействителен. Создайте новый") }; loadCache()
                        } else { tvLogin(true); return@launch }
                    } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {}
                }
                // Checked again because the login step may have taken long enough for the app to
                // leave the foreground.
                if (!foreground) break
                pollOrder(); if (foreground) delay(if (pending != null) 2_000 else 5_000)
            }
        }
    }

    private suspend fun pollOrder() {
        // The generation is read before the network call so a reply arriving after an account
        // change can be recognised.
        val session = app.api.sessionGeneration()
        val pending = app.store.read("pending-order") ?: return
        if (app.api.session() == null) return
        try {
            val order = app.api.request("GET", "/orders/${pending.getString("order_key")}")
            val status = order.optString("payment_status")
            // Either field can mark success: payment_status "pending" with order_status "paid"
            // still counts as paid. Any status outside these sets keeps the order pending.
            val success = status == "paid" || order.optString("order_status") == "paid"
            val terminal = status in setOf("cancelled", "failed", "expired", "refunded")
            if (success || terminal) {
                // A late response cannot clear a different account's pending order.
                if (!app.api.withSession(session) { PendingOrderPolicy.clearIfCurrent(app.store, pending.getString("order_key")) }) return
                // The message is applied only for the session captured before the request.
                memory.update(session) { it.copy(message = if (success) "Оплата подтверждена. Подписка обновляется" else "Заказ завершён без оплаты") }
                if (success) refresh()
                loadCache()
            }
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {}
    }

    /**
     * The epoch bump comes first so a running action's result is treated as stale once local
     * logout has happened.
     */
    fun logout() { workEpoch += 1; vpn.disconnect(); app.api.logoutLocal(); loadCache(); app.scheduleRevocations() }
    fun selectSubscription(id: Long) {
        if (state.value.busy) return
        // The VPN is disconnected before the account switch starts.
        vpn.disconnect(); action { app.account.choose(id); loadCache(); app.account.refresh() }
    }
    fun selectProfile(id: String) {
        // The tunnel phase is read before the switch, so only a tunnel that was neither
        // disconnected nor in error is moved to the new profile.
        val wasActive = vpn.state.value.phase !in setOf(VpnPhase.DISCONNECTED, VpnPhase.ERROR)
        viewModelScope.launch(Dispatchers.IO) {
            // An exception from select is handled like a false result: a message is shown and the
            // list is reloaded.
            if (!runCatching { app.bundles.select(id) }.getOrDefault(false)) {
                memory.update { it.copy(message = "Этот сервер больше недоступен. Список обновлён") }
                loadCache()
                return@launch
            }
            memory.update { it.copy(message = "", selectedId = id) }
            if (wasActive) withContext(Dispatchers.Main) { vpn.switchProfile(id) }
        }
    }
    /**
     * Without a selected subscription the action ends without a request.
     */
    fun unlink(deviceId: Long) = action { app.api.request("POST", "/subscriptions/${app.account.selectedId() ?: return@action}/devices/$deviceId/unlink", JSONObject()); app.account.refresh() }
    fun block(deviceId: Long) = action { app.account.blockDevice(deviceId) }
    fun support() = action { session ->
        val info = app.api.request("GET", "/support")
        memory.update(session) { it.copy(support = info) }
    }
    /**
     * Text over 4000 characters is ignored and the previous draft stays.
     */
    fun supportDraft(text: String) { if (text.length <= 4000) memory.update { it.copy(supportDraft = text) } }
    fun sendSupport(text: String) = action { session -> sendSupport(text, session) }
    fun checkout(tariff: String, method: String, devices: Int, renewalId: Long?) = action { session -> checkout(renewalId, tariff, method, devices, session) }
    /**
     * The stored order is removed only when no action is running.
     */
    fun cancelBalanceConfirmation() { if (state.value.busy) return; app.store.remove("pending-order"); loadCache() }
    fun confirmBalance() = action { session ->
        val pending = app.store.read("pending-order") ?: return@action
        require(pending.optString("status") == "awaiting_balance_confirmation")
        openCheckout(app.api.request("POST", "/orders/${pending.getString("order_key")}/pay-balance", JSONObject()), session)
    }
    fun addDevices(count: Int, method: String) = action { session -> addDevices(method, this, count, session) }

    /**
     * Paid means status "paid" or "completed", or payment_status "paid". Store changes happen only
     * inside withSession for the given session. An unpaid order with a key is stored as a copy of
     * the result, for example one with status "awaiting_balance_confirmation" and no URL, whose
     * message then asks for confirmation.
     */
    internal suspend fun openCheckout(result: JSONObject, session: Long) {
        val order = result.optString("order_key")
        val paidNow = result.optString("status") in setOf("paid", "completed") || result.optString("payment_status") == "paid"
        app.api.withSession(session) {
            if (paidNow) app.store.remove("pending-order")
            else if (order.isNotBlank()) app.store.write("pending-order", JSONObject(result.toString()).put("order_key", order))
        }
        val url = result.optString("checkout_url").ifBlank { result.optString("payment_url") }
        // payment_url is used only when checkout_url is blank, and no link is sent if the session
        // changed meanwhile.
        if (!paidNow && url.isNotBlank() && app.api.sessionGeneration() == session) links.send(url)
        if (paidNow) app.account.refresh()
        memory.update(session) { it.copy(message = when {
            paidNow -> "Оплата подтверждена. Подписка обновлена"
            result.optString("status") == "awaiting_balance_confirmation" -> "Проверьте сумму и подтвердите оплату с баланса"
            else -> "После оплаты дождитесь подтверждения сервера"
        }) }
    }

    fun bot() {
        val normalized = "https://t.me/example_service_bot"
        // The constant always passes the prefix check.
        if (normalized.startsWith("https://t.me/")) viewModelScope.launch { links.send(normalized) }
    }

    fun manageDevices() {
        val subscription = state.value.subscription ?: return
        val subscriptionId = subscription.optLong("id")
        val destination = DeviceLimitPolicy.managementUrl("https://t.me/example_service_bot", subscriptionId)
        // A null URL means no management link, so a message asks for subscription data to be
        // refreshed.
        if (destination == null) {
            memory.update {
                it.copy(message = "Обновите данные подписки, чтобы открыть управление устройствами")
            }
            return
        }
        viewModelScope.launch { links.send(destination) }
    }

    /**
     * Builds a JSON snapshot of the VPN status and screen state, indented by two spaces.
     */
    fun diagnostics(): String {
        val status = vpn.state.value
        return JSONObject()
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("android_api", Build.VERSION.SDK_INT)
            .put("core", "Xray 26.10.21 / renreNo API3")
            .put("time", Instant.now().toString())
            .put("vpn_state", status.phase.name)
            .put("availability", state.value.availability)
            .put("rx_bytes", status.rxBytes)
            .put("tx_bytes", status.txBytes)
            .put("latency_ms", status.latencyMs)
            .put("profiles_count", state.value.profiles.size)
            .toString(2)
    }

    override fun onCleared() {
        // Foreground state is cleared before memory and the VPN controller are closed, so the
        // loops stop at their next check.
        exchangeGate.foreground(false)
        foreground = false
        memory.close()
        vpn.close()
        super.onCleared()
    }

    /**
     * Holds the release being offered, the running-check flag and the last message shown for an
     * update check.
     */
    data class UpdateState(val release: AppUpdate? = null, val checking: Boolean = false, val message: String = "")
}
