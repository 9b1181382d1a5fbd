// Stand-in for Firebase Realtime Database (Google's service cannot be had here): an in-memory tree
// shared by the process.
package com.google.firebase.database

import com.google.firebase.Firebase

class FirebaseDatabase private constructor() {
    private var persistenceEnabled = false

    fun setPersistenceEnabled(enabled: Boolean) {
        persistenceEnabled = enabled
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
