/*
 * Drives MainActivity through its Compose screens with the real PrimeViewModel and the local test
 * server, one user job per test. start launches the activity and waits for the start-up update
 * check; login types credentials on top of it; chooseMonth selects the active subscription;
 * cabinet chains login and chooseMonth. Every wait goes through waitFor, which lets Compose settle
 * before each check. A timeout becomes an AssertionError naming what never showed. Links the app
 * opens are read back from the activities it started.
 */
package ru.belvilio.android.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.belvilio.android.MainActivity
import ru.belvilio.android.PrimeViewModel
import ru.belvilio.android.TestPrimeApplication
import ru.belvilio.android.waitUntil

/** Each job driven through MainActivity's screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CabinetScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TestPrimeApplication>()
    private val server = TestPrimeApplication.server
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var vm: PrimeViewModel
    @After
    fun close() {
        // Only closed when a test got as far as start, since otherwise the lateinit has no value.
        if (::scenario.isInitialized) scenario.close()
    }

    /** Starts the app; the update offer that every start shows is put off unless [keepOffer]. */
    private fun start(keepOffer: Boolean = false) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Taken from the activity's own ViewModelProvider, so it is the same instance the screens
        // use.
        scenario.onActivity { activity = it; vm = ViewModelProvider(it)[PrimeViewModel::class.java] }
        waitFor("update check") { !vm.updates.value.checking }
        // Postponing the offer clears the dialog that would otherwise cover the login fields.
        if (!keepOffer && vm.updates.value.release != null) click("Позже")
    }

    private fun login() {
        start()
        field("Логин или email").performTextInput("alice")
        field("Пароль").performTextInput("alice-pass")
        click("Войти")
        waitForAccount()
    }

    private fun waitForAccount() =
        waitFor("account") { shown("Выбрать подписку") && vm.state.value.account != null && !vm.state.value.busy }

    /** Chooses the active subscription «Месяц» of the loaded account: its bundle and servers load. */
    private fun chooseMonth() {
        click("Выбрать подписку")
        waitText("Подписка активна · до", substring = true)
        // The first click opened the list. There the first node with this text belongs to the
        // active subscription, which the list puts first.
        compose.onAllNodesWithText("Выбрать подписку").onFirst().performClick()
        waitText("Подписка активна")
    }

    private fun cabinet() {
        login()
        chooseMonth()
    }

    /**
     * Matches an editable node by its label, so fields are found by what the user sees.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Takes the first match, because a text can appear in more than one node.
     */
    private fun click(text: String): SemanticsNodeInteraction = compose.onAllNodesWithText(text).onFirst().performClick()
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String, substring: Boolean = false) = waitFor(text) { shown(text, substring) }

    /** waitUntil (the test Application's looper and service) with the screen settled each time. */
    private fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) =
        try {
            waitUntil(seconds) { compose.waitForIdle(); condition() }
        } catch (late: IllegalStateException) {
            throw AssertionError("not shown in $seconds s: $what", late)
        }

    /** The next link the app opened in a browser or Telegram. */
    private fun nextLink(): String {
        var found: String? = null
        waitFor("a link") {
            // Drains started activities until a VIEW intent turns up and drops the others. When
            // none is queued it breaks and waits for the next poll. found persists across polls.
            while (found == null) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                if (intent.action == Intent.ACTION_VIEW) found = intent.dataString
            }
            found != null
        }
        return found!!
    }

    @Test
    fun passwordLoginShowsRefusalThenCabinet() {
        start()
        field("Логин или email").performTextInput("alice")
        field("Пароль").performTextInput("wrong")
        click("Войти")
        waitText("Проверьте введённые данные")
        // Replacement clears the wrong password instead of appending to it.
        field("Пароль").performTextReplacement("alice-pass")
        click("Войти")
        waitText("Выбрать подписку")
        assertTrue(shown("Подписка не выбрана"))
    }

    @Test
    fun telegramLoginOpensBotCancelsAndLogsInOnApproval() {
        start()
        click("Войти через Telegram")
        // The app opens the bot with a login_ start parameter. The request id follows it.
        assertTrue(nextLink().startsWith("https://t.me/example_service_bot?start=login_"))
        waitText("Отменить вход")
        click("Отменить вход")
        waitText("Войти через Telegram")
        click("Войти через Telegram")
        val link = nextLink()
        waitText("Отменить вход")
        // The server approves the second request under the id taken from that link. The app then
        // logs in without another click.
        server.approveTelegram(link.substringAfter("start=login_"), "alice")
        waitText("Выбрать подписку")
    }

    @Test
    fun tvLoginShowsRequestCodeThenServersAsTvRows() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        start()
        waitText("Отсканируйте код телефоном или введите его в боте")
        val request = vm.state.value.loginRequest!!
        assertTrue(shown(request.getString("code")))
        // The login code that the screen shows is six digits.
        assertTrue(request.getString("code").matches(Regex("\\d{6}")))
        server.approveTelegram(request.getString("request_id"), "alice")
        waitForAccount()
        chooseMonth()
        click("Сервер")
        waitText("Швеция", substring = true)
        compose.onAllNodesWithText("Швеция", substring = true).onFirst().performClick()
        // Both checks are needed: the view model has the server, and the screen is back on the
        // cabinet.
        waitFor("selected") { vm.state.value.selectedId == "se" && shown("Сервер") }
    }

    @Test
    fun subscriptionsActiveFirstAndServersFilteredBySearch() {
        login()
        click("Выбрать подписку")
        waitText("Подписка истекла · до", substring = true)
        val month = compose.onNodeWithText("Подписка активна · до", substring = true).fetchSemanticsNode().boundsInRoot.top
        val year = compose.onNodeWithText("Подписка истекла · до", substring = true).fetchSemanticsNode().boundsInRoot.top
        // The active subscription's card is placed above the expired one's.
        assertTrue("active first", month < year)
        compose.onAllNodesWithText("Выбрать подписку").onFirst().performClick()
        waitText("Подписка активна")
        assertTrue(shown("3 устройств", substring = true))
        click("Сервер")
        waitText("Швеция")
        // The first tab lists only some locations. The LTE entry shows only on the LTE tab and one
        // country on neither.
        assertTrue(shown("США") && !shown("Нидерланды") && !shown("Болгария LTE"))
        click("LTE-обходы")
        waitText("Болгария LTE")
        click("Локации")
        field("Поиск локации").performTextInput("шве")
        // Typing a fragment hides locations that do not match it.
        waitFor("search") { !shown("США") }
        click("Швеция")
        waitText("PrimeVPN")
        assertTrue(shown("Швеция"))
        assertEquals("se", vm.state.value.selectedId)
    }

    @Test
    fun refreshAndStopWaiting() {
        cabinet()
        // Counted before the click, so the wait notices one more GET /account and not an earlier
        // one.
        val before = server.requests().count { it == "GET /account" }
        compose.onNodeWithContentDescription("Обновить подписку").performClick()
        waitFor("refresh") { server.requests().count { it == "GET /account" } > before && !vm.state.value.refreshing }
        // The server holds its answers while the test owns its lock: the app waits.
        synchronized(server) {
            click("Выбрать подписку")
            waitText("Выберите подписку")
            compose.onAllNodesWithText("Выбрать подписку").onFirst().performClick()
            // The answer is held back, so the waiting state stays on screen until the user stops
            // it.
            waitText("Остановить ожидание")
            click("Остановить ожидание")
            waitText("Ожидание остановлено. Можно повторить обновление")
            // Stopping the wait must clear busy even though the request has not finished.
            assertTrue(!vm.state.value.busy)
        }
    }

    @Test
    fun connectAsksConsentThenConnectsAndDisconnects() {
        cabinet()
        click("Подключить")
        var consent = shadowOf(activity).nextStartedActivityForResult
        // Refusing the VPN consent shows the request to allow the VPN connection.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        waitText("Разрешите создание VPN-соединения")
        click("Подключить")
        consent = shadowOf(activity).nextStartedActivityForResult
        // With a null prepare result the system reports consent as already given, so the next
        // attempt can connect.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // 40 s are allowed, because connecting goes through the VPN service that waitUntil feeds
        // its intents.
        waitFor("connected", 40) { shown("Подключено") }
        // Once connected, the status shows the latency in ms and the traffic counters.
        assertTrue(shown(" мс · ↓ ", substring = true))
        click("Отключить")
        waitText("Подключить")
    }

    @Test
    fun devicesUnlinkBuySlotsAndBlock() {
        cabinet()
        click("Устройства")
        waitText("Pixel 8")
        click("Отвязать")
        // The first click opens a confirmation; the second confirms the unlinking.
        click("Отвязать устройство")
        waitFor("unlinked") { !shown("Pixel 8") && !vm.state.value.busy }
        click("Банковская карта")
        click("Докупить устройства")
        // Buying device slots by card opens a payment page in the browser.
        assertTrue(nextLink().startsWith("https://pay.example/orders/"))
        waitFor("purchase") { !vm.state.value.busy }
        click("Заблокировать")
        click("Заблокировать устройство")
        waitText("Устройство заблокировано")
        click("Управлять")
        // The manage button opens the bot on the devices of subscription 11.
        assertEquals("https://t.me/example_service_bot?start=devices_11", nextLink())
    }

    @Test
    fun purchaseOpensPaymentLinkAndRenewalPaysFromBalance() {
        cabinet()
        click("Выбрать подписку")
        waitText("Выберите подписку")
        click("Купить новую")
        waitText("Новая подписка")
        click("Год")
        click("Банковская карта")
        // After the plan and method are chosen, the screen shows the year's price of 1990 RUB.
        waitText("К оплате: 1990 RUB")
        click("Оплатить")
        val link = nextLink()
        assertTrue(link.startsWith("https://pay.example/orders/"))
        waitText("Заказ ожидает оплаты")
        // The last path segment of the payment link is the order key that the server marks paid.
        server.markPaid(link.substringAfterLast('/'))
        waitText("Оплата подтверждена. Подписка обновляется")
        compose.onNodeWithContentDescription("Назад").performClick()
        // The system back goes through the same history.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Продлить")
        waitText("Продление: Месяц")
        click("Реферальный баланс")
        click("Оплатить")
        // Paying from the balance first asks for confirmation, and only once the order has been
        // created.
        waitFor("balance order") { shown("Подтвердить списание") && !vm.state.value.busy }
        click("Подтвердить списание")
        waitText("Оплата подтверждена. Подписка обновлена")
    }

    @Test
    fun supportShowsThreadRefusesBlankAndSends() {
        cabinet()
        click("Поддержка")
        waitText("Обновите подписку в приложении и попробуйте снова")
        field("Сообщение").performTextInput("   ")
        // A message of spaces only keeps the send button disabled.
        compose.onNodeWithText("Отправить").assertIsNotEnabled()
        field("Сообщение").performTextReplacement("Спасибо, заработало")
        click("Отправить")
        waitText("Сообщение отправлено")
        assertTrue(shown("Спасибо, заработало"))
        click("Обновить переписку")
        // Opening the screen made one GET /support, so a second one shows the manual refresh
        // reached the server.
        waitFor("thread") { server.requests().count { it == "GET /support" } >= 2 }
    }

    @Test
    fun updateOfferPutOffThenDownloadedFromManualCheck() {
        start(keepOffer = true)
        // The offer shows the version and size of the release the server offers.
        waitText("PrimeVPN 0.1.13 · 30 МБ")
        click("Позже")
        waitFor("offer gone") { !shown("Доступно обновление") }
        field("Логин или email").performTextInput("alice")
        field("Пароль").performTextInput("alice-pass")
        click("Войти")
        waitText("Выбрать подписку")
        click("Ещё")
        click("Проверить обновления")
        waitText("Доступно обновление")
        click("Скачать")
        // The download opens the APK link of release 14 on the update server.
        assertTrue(nextLink().startsWith("https://updates.example/api/android/v1/updates/apk/14/"))
    }

    @Test
    fun moreShowsDiagnosticsLicencesBotAndLogsOut() {
        cabinet()
        click("Ещё")
        // The More screen shows diagnostics as JSON, including a vpn_state key.
        waitText("\"vpn_state\"", substring = true)
        click("Лицензии компонентов")
        waitText("renreNo-LICENSE.txt", substring = true)
        click("Закрыть")
        click("Условия и выплаты в боте")
        assertEquals("https://t.me/example_service_bot", nextLink())
        click("Выйти из аккаунта")
        waitText("Выйти из аккаунта?")
        click("Выйти")
        waitText("Логин или email")
        // Logging out removes the stored session record.
        assertTrue(app.container.store.read("session") == null)
    }
}
