/*
 * Binds to PrimeVpnService as soon as it is built and registers its own Messenger inbox with the
 * service, then republishes each JSON state the service sends back as a VpnState on a StateFlow.
 * connect and disconnect send start intents to the service and set a provisional state at once,
 * which later service reports replace. Every failure becomes an ERROR state rather than an
 * exception, except connect after close, which throws. A lost, empty or died binding clears the
 * remote Messenger, and a died binding is also rebound. close unregisters the inbox, unlinks the
 * death watch and unbinds, and once closed the controller stops changing state.
 */
package ru.belvilio.android.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VpnController(context: Context) : AutoCloseable {
    private val context = context.applicationContext
    private val mutableState = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = mutableState.asStateFlow()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set when the service connects and cleared by binderLost or close; close uses it to
     * unregister the inbox.
     */
    private var remote: Messenger? = null
    /**
     * Never reset once set, so a closed controller cannot rebind, and late callbacks cannot
     * overwrite the state.
     */
    private var closed = false
    /**
     * True only while a bindService call that succeeded is still held, so unbindService is called
     * once and bind does not bind twice.
     */
    private var bound = false
    private val inbox = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            // 3 — сообщение службы с состоянием в JSON
            if (!closed && message.what == 3) {
                // Bad JSON, a missing phase or an unknown phase name becomes an ERROR state
                // instead of throwing on the main thread.
                mutableState.value = runCatching {
                    VpnState.parse(message.data.getString("state").orEmpty())
                }.getOrElse {
                    VpnState(VpnPhase.ERROR, message = "Не удалось прочитать состояние VPN")
                }
            }
            // Returning true marks every message as handled, so messages with other codes are
            // silently dropped.
            true
        },
    )
    private val deathRecipient = IBinder.DeathRecipient {
        // Death notices arrive on a binder thread, so they are posted to the main looper, where
        // all other state changes happen.
        main.post { binderLost() }
    }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            if (closed) return
            remote = Messenger(binder)
            // linkToDeath throws if the binder is already dead, and send can fail too; either
            // failure is treated as a lost connection.
            runCatching {
                binder.linkToDeath(deathRecipient, 0)
                val messenger = checkNotNull(remote)
                // 1 — регистрация inbox у службы
                messenger.send(Message.obtain(null, 1).apply { replyTo = inbox })
            }.onFailure {
                binderLost()
            }
        }
        override fun onServiceDisconnected(name: ComponentName) = binderLost()
        // A died binding will not reconnect by itself, so it is released and a fresh bind is
        // attempted unless the controller is closed.
        override fun onBindingDied(name: ComponentName) {
            binderLost()
            if (bound) {
                runCatching { this@VpnController.context.unbindService(this) }
            }
            bound = false
            if (!closed) bind()
        }
        override fun onNullBinding(name: ComponentName) = binderLost()
    }

    init {
        bind()
    }

    private fun bind() {
        if (closed || bound) return
        // bindService may throw or return false; both leave bound false and report the service as
        // unavailable.
        bound = runCatching {
            context.bindService(
                Intent(context, PrimeVpnService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        }.getOrDefault(false)
        if (!bound) {
            mutableState.value = VpnState(VpnPhase.ERROR, message = "Служба VPN недоступна")
        }
    }

    fun connect(profileId: String? = null) {
        check(!closed) { "Controller is closed" }
        // A non-null intent means the user has not yet granted VPN consent; that intent is not
        // launched here, only reported.
        if (VpnService.prepare(context) != null) {
            mutableState.value = VpnState(
                VpnPhase.ERROR,
                message = "Разрешите создание VPN-соединения",
            )
            return
        }
        // Rebinds if an earlier bind failed or died; this does nothing while a binding is held.
        bind()
        mutableState.value = VpnState(
            VpnPhase.CONNECTING,
            profileId = profileId.orEmpty(),
            message = "Запуск VPN",
        )
        runCatching {
            context.startForegroundService(
                Intent(context, PrimeVpnService::class.java)
                    .setAction(PrimeVpnService.ACTION_CONNECT)
                    .apply { if (profileId != null) putExtra("profile_id", profileId) },
            )
        }.onFailure {
            mutableState.value = VpnState(VpnPhase.ERROR, message = "Не удалось запустить службу VPN")
        }
    }

    /** Moves a running connection to another profile: the service stops the old core first. */
    fun switchProfile(id: String) {
        // Unlike connect, this silently does nothing after close instead of throwing.
        if (!closed) connect(id)
    }

    fun disconnect() {
        if (closed) return
        // Default fields give phase DISCONNECTED until the service reports otherwise.
        mutableState.value = VpnState(message = "Отключение")
        runCatching {
            context.startService(
                Intent(context, PrimeVpnService::class.java).setAction(PrimeVpnService.ACTION_STOP),
            )
        }.onFailure {
            mutableState.value = VpnState(
                VpnPhase.ERROR,
                message = "Не удалось остановить службу VPN",
            )
        }
    }

    private fun binderLost() {
        remote = null
        if (!closed) {
            mutableState.value = VpnState(VpnPhase.ERROR, message = "Связь со службой VPN потеряна")
        }
    }

    override fun close() {
        if (closed) {
            return
        }
        closed = true
        // The inbox is unregistered before unbinding so the service stops replying, and the death
        // watch is unlinked so a later death posts nothing.
        remote?.let { messenger ->
            runCatching {
                // 2 — снятие регистрации inbox у службы
                messenger.send(Message.obtain(null, 2).apply { replyTo = inbox })
                messenger.binder.unlinkToDeath(deathRecipient, 0)
            }
        }
        if (bound) {
            runCatching { context.unbindService(connection) }
        }
        bound = false
        remote = null
    }
}
