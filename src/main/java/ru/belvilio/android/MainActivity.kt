package ru.belvilio.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.belvilio.android.ui.LocalIsTv
import ru.belvilio.android.ui.PrimeApp
import ru.belvilio.android.ui.PrimeTheme
import ru.belvilio.android.ui.TvMode

/** The start: the cabinet screens, the links they open and the system's VPN consent. */
class MainActivity : ComponentActivity() {
    // Built from this activity's Application: the stock factory keeps the first one it saw.
    private val vm: PrimeViewModel by viewModels { viewModelFactory { initializer { PrimeViewModel(application) } } }
    /** The profile to connect once the user allows the VPN. */
    private var waitingProfile: String? = null
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = waitingProfile
        waitingProfile = null
        if (result.resultCode == RESULT_OK && id != null) vm.connectProfile(id)
        else vm.reportProblem("Разрешите создание VPN-соединения")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.tv = TvMode.detect(this)
        // Links wait in the view model's channel while the activity is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { vm.openLinks.collect(::openLink) }
        }
        setContent {
            CompositionLocalProvider(LocalIsTv provides vm.tv) {
                PrimeTheme { PrimeApp(vm, ::connect) }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        vm.foreground(true)
    }

    override fun onResume() {
        super.onResume()
        // Back from the browser or Telegram: reload and poll the pending login.
        if (vm.tv) vm.tvLoginResume() else vm.telegramResume()
    }

    override fun onStop() {
        vm.foreground(false)
        super.onStop()
    }

    /** Asks the system for the VPN permission first; connects at once when it is already given. */
    private fun connect(profileId: String) {
        val request = VpnService.prepare(this)
        if (request == null) return vm.connectProfile(profileId)
        waitingProfile = profileId
        try {
            consent.launch(request)
        } catch (_: ActivityNotFoundException) {
            waitingProfile = null
            vm.reportProblem("Разрешите создание VPN-соединения")
        }
    }

    private fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
    }
}
