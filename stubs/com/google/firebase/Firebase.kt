// Stand-in for Firebase's app object and initialisation (Google's service cannot be had here).
package com.google.firebase

import android.content.Context
import android.util.Log

object Firebase

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            Log.d("FirebaseApp", "initializeApp")
            return instance ?: FirebaseApp(context.applicationContext).also { instance = it }
        }
    }
}
