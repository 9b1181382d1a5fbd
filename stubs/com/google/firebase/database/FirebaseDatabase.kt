// Stand-in for Firebase Realtime Database (Google's service cannot be had here): a working in-memory
// tree shared by the app's process; listeners are told on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp

class FirebaseDatabase private constructor() {
    internal var root: Any? = null
    private val listeners = ArrayList<Pair<String, ValueEventListener>>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var lastPushTime = 0L
    private var pushCounter = 0

    val reference: DatabaseReference
        get() = DatabaseReference(this, "")

    fun getReference(path: String): DatabaseReference = reference.child(path)

    /** The tree lives in memory only; there is nothing to persist. */
    fun setPersistenceEnabled(enabled: Boolean) {}

    @Synchronized
    internal fun read(path: String): Any? {
        var node: Any? = root
        for (part in parts(path)) node = (node as? Map<*, *>)?.get(part) ?: return null
        return copy(node)
    }

    /** Writes the value; listeners at or below the path, or above it, hear of it when their value changed. */
    internal fun write(path: String, value: Any?) {
        val touched = synchronized(this) {
            listeners.filter { (p, _) -> p.startsWith(path) || path.startsWith(p) }
        }
        val before = touched.map { read(it.first) }
        synchronized(this) {
            root = put(root, parts(path), normalize(value))
        }
        touched.forEachIndexed { i, (p, l) -> if (read(p) != before[i]) deliver(p, l) }
    }

    /**
     * Keys here are "-" followed by the time and a counter in base 36, not Firebase's 20-character
     * push IDs with a random part.
     */
    @Synchronized
    internal fun newKey(): String {
        val now = System.currentTimeMillis()
        if (now == lastPushTime) pushCounter++ else pushCounter = 0
        lastPushTime = now
        return "-" + now.toString(36).padStart(9, '0') + pushCounter.toString(36).padStart(4, '0')
    }

    internal fun listen(path: String, listener: ValueEventListener, once: Boolean) {
        if (once) {
            handler.post { listener.onDataChange(DataSnapshot(keyOf(path), read(path))) }
        } else {
            synchronized(this) { listeners.add(path to listener) }
            deliver(path, listener)
        }
    }

    @Synchronized
    internal fun unlisten(listener: ValueEventListener) {
        listeners.removeAll { it.second === listener }
    }

    private fun deliver(path: String, listener: ValueEventListener) {
        handler.post {
            val active = synchronized(this) { listeners.any { it.first == path && it.second === listener } }
            if (active) listener.onDataChange(DataSnapshot(keyOf(path), read(path)))
        }
    }

    private fun put(node: Any?, parts: List<String>, value: Any?): Any? {
        if (parts.isEmpty()) return value
        val map = HashMap<String, Any?>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k.toString()] = v }
        val child = put(map[parts[0]], parts.drop(1), value)
        if (child == null) map.remove(parts[0]) else map[parts[0]] = child
        return if (map.isEmpty()) null else map
    }

    /**
     * Any other object is stored as its toString() here; Firebase turns plain objects into maps of
     * their public fields and getters.
     */
    private fun normalize(value: Any?): Any? = when (value) {
        null -> null
        is Map<*, *> -> HashMap<String, Any?>().also { m ->
            value.forEach { (k, v) -> normalize(v)?.let { m[k.toString()] = it } }
        }.takeIf { it.isNotEmpty() }
        is List<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v })
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is String, is Boolean -> value
        else -> value.toString()
    }

    /**
     * Only a map keyed exactly 0 to size−1 comes back as a list. Firebase also gives a list, with
     * null gaps, when the integer keys have gaps but more than half the slots are filled.
     */
    private fun copy(node: Any?): Any? = when {
        node is Map<*, *> && node.keys.map { it.toString() }.toSet() == node.indices() ->
            ArrayList((0 until node.size).map { copy(node[it.toString()]) })
        node is Map<*, *> -> HashMap<String, Any?>().also { m -> node.forEach { (k, v) -> m[k.toString()] = copy(v) } }
        else -> node
    }

    private fun Map<*, *>.indices() = (0 until size).map { it.toString() }.toSet()

    companion object {

        @JvmStatic
        fun getInstance(): FirebaseDatabase =
            FirebaseApp.getInstance().component(FirebaseDatabase::class.java) { FirebaseDatabase() }

        internal fun parts(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun keyOf(path: String): String? = parts(path).lastOrNull()
    }
}

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
