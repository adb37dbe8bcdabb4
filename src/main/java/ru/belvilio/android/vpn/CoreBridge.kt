/*
 * Wraps the core's string-in, string-out RenreNo.invoke entry point. Each call sends a JSON
 * envelope with apiVersion 3, a method name and a payload, and an unsuccessful reply becomes a
 * CoreException. start registers the dialer and listener controllers, installs the caller's
 * protect callback, sets the DNS resolver and then runs the configuration; stop undoes these
 * steps. The companion object holds the registration flags and the protection holder, so every
 * CoreBridge instance shares them.
 */
package ru.belvilio.android.vpn

import renreNo.DialerController
import renreNo.RenreNo
import org.json.JSONObject

/**
 * Bridges to the renreNo core through its JSON invoke API.
 */
class CoreBridge {
    /**
     * Returns the reply's data object, or an empty object when the reply has none, so callers
     * never get null.
     */
    private fun invoke(method: String, payload: JSONObject = JSONObject()): JSONObject {
        val response = JSONObject(
            RenreNo.invoke(
                JSONObject()
                    .put("apiVersion", 3)
                    .put("method", method)
                    .put("payload", payload)
                    .toString(),
            )
        )
        if (!response.optBoolean("success")) {
            // The core's error text is cut to 1500 characters and kept in privateDetail, while the
            // exception message stays fixed.
            throw CoreException(response.opt("error")?.toString().orEmpty().take(1500))
        }
        return response.optJSONObject("data") ?: JSONObject()
    }

    fun start(config: JSONObject, resolver: String, protect: (Int) -> Boolean) {
        registerControllers()
        // The callback has to be in place before runXray, because the dialer controller sends
        // every socket descriptor to protection.
        protection.replace(protect)
        RenreNo.setDNS(controller, resolver)
        invoke("runXray", JSONObject().put("xrayJson", config.toString()))
    }

    fun stop() {
        // Detach the protect callback before stopping the core.
        protection.clear()
        // Failures during teardown are ignored.
        runCatching { invoke("stopXray") }
        runCatching { RenreNo.resetDNS() }
    }

    fun validate(config: JSONObject): JSONObject =
        invoke("testXray", JSONObject().put("xrayJson", config.toString()))

    /** Returns the version data reported by the core. */
    fun version(): JSONObject = invoke("xrayVersion")

    companion object {
        private val protection = SocketProtector()
        // Dialer sockets are protected through `protection`; listeners are always permitted.
        private val controller = DialerController { fd -> protection.protect(fd) }
        private val listener = DialerController { _ -> true }
        private var dialerRegistered = false
        private var listenerRegistered = false

        // Synchronized on the companion object, so concurrent start calls cannot register a
        // controller twice. Once both flags are set, later calls do nothing.
        @Synchronized
        private fun registerControllers() {
            if (!dialerRegistered) {
                RenreNo.registerDialerController(controller)
                dialerRegistered = true
            }
            if (!listenerRegistered) {
                RenreNo.registerListenerController(listener)
                listenerRegistered = true
            }
        }
    }
}
