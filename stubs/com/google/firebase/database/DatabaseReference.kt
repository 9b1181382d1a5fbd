// Stand-in for Firebase Realtime Database references (Google's service cannot be had here).
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(internal val database: FirebaseDatabase, internal val path: String) {
    fun keepSynced(keepSynced: Boolean) {}

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.listen(path, listener, true)
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(listener)
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: String) : Query(database, path) {
    val key: String?
        get() = FirebaseDatabase.keyOf(path)

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, (FirebaseDatabase.parts(path) + FirebaseDatabase.parts(pathString)).joinToString("/"))

    fun push(): DatabaseReference = child(database.newKey())

    /**
     * The write is done before this returns and the task is already complete; Firebase completes
     * it only once the server has taken the write.
     */
    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)
}
