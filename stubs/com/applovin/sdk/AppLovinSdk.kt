// Stand-in for the AppLovin SDK start-up (an ad service that cannot be had here): initialisation completes on the next main-looper turn.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor() {
    private val settings = AppLovinSdkSettings()

    fun getSettings(): AppLovinSdkSettings = settings

    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        // Ignores the configuration, sdk key included, and completes on every call. The real SDK
        // initialises with that key.
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

class AppLovinSdkSettings {
    var isMuted = false
        private set

    fun setMuted(muted: Boolean) {
        isMuted = muted
    }
}

class AppLovinSdkConfiguration

fun interface SdkInitializationListener {
    fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
}

class AppLovinSdkInitializationConfiguration private constructor(val sdkKey: String, val mediationProvider: String?) {
    class Builder internal constructor(private val sdkKey: String) {
        private var mediationProvider: String? = null

        fun setMediationProvider(provider: String): Builder = apply { mediationProvider = provider }

        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
    }
}
