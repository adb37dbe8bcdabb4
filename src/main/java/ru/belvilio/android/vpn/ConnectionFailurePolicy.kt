package ru.belvilio.android.vpn

/**
 * Отличает ошибку самого профиля (ядра или конфигурации) от прочих ошибок подключения.
 */
object ConnectionFailurePolicy {
    const val CONFIGURATION_MESSAGE = "Профиль не поддерживается или содержит ошибку. Обновите подписку или выберите другой сервер"

    /**
     * Only these two types count as profile faults; any other exception, network ones included,
     * returns false.
     */
    fun isConfiguration(error: Exception): Boolean =
        error is CoreException || error is ProfileConfigurationException
}
