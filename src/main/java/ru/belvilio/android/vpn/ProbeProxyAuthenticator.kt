package ru.belvilio.android.vpn

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Отвечает на 407 пробного прокси базовой авторизацией с логином и паролем.
 */
class ProbeProxyAuthenticator(
    private val user: String,
    private val password: String,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Only a 407 is answered, and only once: a request that already carries
        // Proxy-Authorization gets null, so OkHttp stops retrying.
        if (response.code != 407 || response.request.header("Proxy-Authorization") != null) {
            return null  // уже пробовали ровно эти данные — сдаёмся, а не зацикливаемся
        }
        return response.request.newBuilder()
            .header("Proxy-Authorization", Credentials.basic(user, password))
            .build()
    }
}
