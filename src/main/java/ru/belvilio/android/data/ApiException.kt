/*
 * Turns an HTTP status, plus the server detail text for some 400 replies, into a Russian user
 * message stored as the exception message. Detail only matters for 400, and unlisted statuses such
 * as 500 get the generic server-unavailable message.
 */
package ru.belvilio.android.data

class ApiException(val status: Int, detail: String = "") : IllegalStateException(
    when {
        status == 400 && detail == "Insufficient referral balance" ->
            "Недостаточно средств на реферальном балансе"
        status == 400 && detail == "Subscription not found" ->
            "Выбранная подписка больше недоступна. Обновите список"
        status == 400 && detail == "Order expired or unavailable" -> "Срок заказа истёк. Создайте новый заказ"
        status == 400 -> "Проверьте введённые данные"
        status == 401 -> "Войдите в аккаунт ещё раз"
        status == 403 -> "Доступ ограничен"
        status == 404 -> "Сервис пока недоступен"
        status == 422 -> "Проверьте введённые данные"
        status == 429 -> "Слишком много запросов. Подождите немного"
        else -> "Сервер временно недоступен. Попробуйте позже"
    },
)
