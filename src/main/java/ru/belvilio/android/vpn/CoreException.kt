/*
 * Carries the core's rejection detail apart from its fixed user-facing message.
 */
package ru.belvilio.android.vpn

class CoreException(val privateDetail: String) : IllegalStateException("Ядро отклонило конфигурацию профиля")
