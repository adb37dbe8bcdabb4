package ru.belvilio.android.vpn

/**
 * Extends IllegalStateException, so handlers for IllegalStateException also catch it.
 */
class ProfileConfigurationException : IllegalStateException(
    "Профиль не поддерживается или содержит ошибку. Обновите подписку или выберите другой сервер",
)
