/*
 * Holds the cabinet screen state as a StateFlow. It resets that state to defaults, with the login
 * flag and session generation, each time the API reports a session change. Writers go through
 * update, which applies a change only inside api.withGeneration for the given generation.
 */
package ru.belvilio.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.belvilio.android.data.AndroidApi
import ru.belvilio.android.data.ApiException

class CabinetMemory(private val api: AndroidApi) : AutoCloseable {
    private val mutable = MutableStateFlow(CabinetState())
    val state: StateFlow<CabinetState> = mutable
    private val observer = api.observeSession {
        // Reset the cabinet state whenever the session changes.
        mutable.value = CabinetState(
            loggedIn = api.session() != null,
            sessionVersion = api.sessionGeneration(),
        )
    }

    /**
     * The change runs inside withGeneration, so it can be tied to an older generation. It returns
     * false when an ApiException escapes.
     */
    fun update(version: Long = api.sessionGeneration(), change: (CabinetState) -> CabinetState): Boolean =
        try {
            api.withGeneration(version) {
                mutable.value = change(mutable.value)
                true
            }
        } catch (_: ApiException) { false }

    /**
     * Stops the session observer, after which session changes no longer reset the state.
     */
    override fun close() = observer.close()
}
