package ru.belvilio.android

import android.app.Application
import androidx.work.Configuration

/**
 * Holds the app's container. WorkManager takes its configuration from here, since no manifest
 * merger declares its own initializer.
 */
open class PrimeApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
