package com.sytevel.reader

import android.app.Application
import androidx.work.Configuration

/** Lets WorkManager initialise itself on first use, as the libraries' merged manifest would arrange. */
class YataApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
