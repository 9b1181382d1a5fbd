// Stand-in for Firebase Realtime Database snapshots, listeners and errors (Google's service cannot be had here).
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun exists(): Boolean = value != null

    fun child(path: String): DataSnapshot {
        var node: Any? = value
        for (part in FirebaseDatabase.parts(path)) node = (node as? Map<*, *>)?.get(part)
        return DataSnapshot(FirebaseDatabase.parts(path).lastOrNull(), node)
    }

    /**
     * Keys sort as plain strings here, so "10" comes before "2"; Firebase puts integer keys first,
     * in numeric order.
     */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
            ?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    val childrenCount: Long
        get() = ((value as? Map<*, *>)?.size ?: 0).toLong()
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String) {
    fun toException(): Exception = Exception(message)
}
