package ru.belvilio.android.vpn

/**
 * Передаёт fd исходящих сокетов ядра текущему обработчику защиты. Без обработчика,
 * при недопустимом fd или при ошибке обработчика возвращает false.
 */
class SocketProtector {
    /**
     * A handler set or cleared on one thread is seen by protect on another.
     */
    @Volatile
    private var current: ((Int) -> Boolean)? = null

    fun replace(handler: (Int) -> Boolean) {
        current = handler
    }

    fun clear() {
        current = null
    }

    fun protect(fd: Long): Boolean {
        // Out-of-Int fds are rejected before toInt could truncate them.
        if (fd !in 0..Int.MAX_VALUE.toLong()) return false
        return runCatching { current?.invoke(fd.toInt()) ?: false }.getOrDefault(false)
    }
}
