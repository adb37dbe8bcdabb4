/*
 * Drives PrimeViewModel against the local test server and polls its StateFlow with waitUntil,
 * because the view model's network work runs on other threads. loggedIn logs in and selects
 * subscription 11 before the tests that need a cabinet. The tests cover an action that runs past
 * its limit, an action started while another is running, orders that polling settles, an expired
 * Telegram login, a manual update check, and a support draft typed while a message is being sent.
 */
package ru.belvilio.android

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrimeViewModelTest {
    private val application = ApplicationProvider.getApplicationContext<PrimeApplication>()
    private val server = TestPrimeApplication.server

    /**
     * The order matters: the subscription can be chosen only once the account is loaded and busy
     * is false. The second wait ends when the bundle makes the subscription available.
     */
    private fun loggedIn(): PrimeViewModel {
        val vm = PrimeViewModel(application)
        vm.password("alice", "alice-pass")
        waitUntil { vm.state.value.account != null && !vm.state.value.busy }
        vm.selectSubscription(11)
        waitUntil { vm.state.value.available && !vm.state.value.busy }
        return vm
    }

    @Test
    fun actionPastItsLimitShowsMessageAndClearsBusy() = runTest {
        val vm = PrimeViewModel(application)
        // Bumping workEpoch and passing the new value makes this run the current piece of work, so
        // its timeout may clear busy.
        val epoch = ++vm.workEpoch
        // busy is set by hand so the test can see the timeout path clear it.
        vm.memory.update { it.copy(busy = true) }
        // The block waits 120 s, longer than the action is allowed, so only the time limit ends
        // it. That sets the message asserted below.
        runActionWithTimeout(epoch, vm, { delay(120_000) }, application.container.api.sessionGeneration())
        waitUntil { !vm.state.value.busy }
        assertEquals("Сервер долго не отвечает. Повторите обновление; сохранённые настройки не удалены", vm.state.value.message)
    }

    @Test
    fun secondActionWhileOneRunsIsIgnored() {
        val vm = loggedIn()
        vm.sendSupport("Первое")
        // Sent while the first send still holds busy, so it is dropped. Exactly one POST /support
        // reaches the server.
        vm.sendSupport("Второе")
        waitUntil { !vm.state.value.busy }
        assertEquals(1, server.requests().count { it == "POST /support" })
        assertEquals("Сообщение отправлено", vm.state.value.message)
    }

    @Test
    fun ordersFoundByPollingClearThePendingOrder() {
        val vm = loggedIn()
        /** Orders, lets the stand-in billing settle the order, and gives the message polling leaves. */
        fun settled(method: String, settle: (String) -> Unit): String {
            vm.checkout("month", method, 1, null)
            waitUntil { vm.state.value.pendingOrder != null && !vm.state.value.busy }
            // order_key of the pending order names the order for the server's settle callback.
            // foreground(true) then lets polling see the result.
            settle(vm.state.value.pendingOrder!!.getString("order_key"))
            vm.foreground(true)
            waitUntil { vm.state.value.pendingOrder == null }
            return vm.state.value.message
        }
        assertEquals("Оплата подтверждена. Подписка обновляется", settled("sbp", server::markPaid))
        // Waits until the paid order's refresh has shown three subscriptions before the second
        // order starts, so the two flows do not overlap.
        waitUntil { vm.state.value.account!!.getJSONArray("subscriptions").length() == 3 }
        assertEquals("Заказ завершён без оплаты", settled("card_ru", server::declinePayment))
        vm.foreground(false)
    }

    @Test
    fun expiredTelegramRequestShowsItsMessage() {
        val vm = PrimeViewModel(application)
        vm.telegram()
        waitUntil { vm.state.value.waitingTelegram }
        val store = application.container.store
        // Pushing expires_at into the past means the check that foreground(true) triggers finds
        // the request expired.
        store.write("telegram-login", store.read("telegram-login")!!.put("expires_at", "2020-01-01T00:00:00Z"))
        vm.foreground(true)
        waitUntil { !vm.state.value.waitingTelegram }
        assertEquals("Время входа истекло. Создайте новый запрос", vm.state.value.message)
        vm.foreground(false)
    }

    @Test
    fun manualUpdateCheckWithoutNewerReleaseSaysSo() {
        val vm = PrimeViewModel(application)
        // With no release on the server, a manual check ends with the up-to-date message rather
        // than an offer.
        server.withdrawRelease()
        vm.checkUpdate(manual = true)
        waitUntil { !vm.updates.value.checking }
        assertEquals("Установлена актуальная версия", vm.updates.value.message)
    }

    @Test
    fun supportDraftTypedDuringSendingSurvives() = runTest {
        val vm = loggedIn()
        vm.supportDraft("Привет")
        vm.sendSupport("Привет", vm.state.value.sessionVersion)
        // The draft matched the sent text, so a successful send empties it.
        assertEquals("", vm.state.value.supportDraft)
        vm.supportDraft("Ещё вопрос")
        vm.sendSupport("Привет", vm.state.value.sessionVersion)
        // The draft now differs from the sent text, so the second send leaves it untouched.
        assertEquals("Ещё вопрос", vm.state.value.supportDraft)
    }
}
