// Stand-in for Firebase's app object and initialisation (Google's service cannot be had here).
package com.google.firebase

import android.content.Context
import android.util.Log

object Firebase

class FirebaseApp private constructor(val applicationContext: Context) {
    private val components = HashMap<Class<*>, Any>()

    /** The one instance of a Firebase service for this app. */
    @Synchronized
    fun <T : Any> component(type: Class<T>, create: () -> T): T = type.cast(components.getOrPut(type, create))!!

    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            val app = context.applicationContext
            return instance?.takeIf { it.applicationContext === app }
                ?: FirebaseApp(app).also { instance = it; Log.d("FirebaseApp", "initializeApp") }
        }

        /**
         * The app of the running application (initialised on first use when the app has not done it yet), or the
         * last one while no application runs, as between two Robolectric tests, when a late callback of the one
         * before arrives.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp =
            runCatching { Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) }
                .getOrNull()?.let { initializeApp(it as Context) } ?: instance!!
    }
}
