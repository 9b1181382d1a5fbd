// Stand-in for Firebase Cloud Messaging (Google's service cannot be had here): hands out a fixed local token.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    val token: Task<String?>
        get() = Tasks.forResult<String?>("local-token").also { Log.d("FirebaseMessaging", "getToken") }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
