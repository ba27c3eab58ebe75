// Stands in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): one in-process
// store of documents by path, shared by every getInstance(), with writes, queries and snapshot listeners
// done in memory. No security rules, no offline cache, no server.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    internal fun readCollection(path: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        docs.filterKeys { it.startsWith("$path/") && it.indexOf('/', path.length + 1) < 0 }.toList()
    }

    /** Applies all writes or none: each write maps a document's old data (null: missing) to its new data. */
    internal fun commit(writes: List<Pair<String, (Map<String, Any?>?) -> Map<String, Any?>?>>): Task<Void> {
        synchronized(this) {
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            try {
                for ((path, write) in writes) staged[path] = write(if (path in staged) staged[path] else docs[path])
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            for ((path, data) in staged) if (data == null) docs.remove(path) else docs[path] = data
            watches.forEach { it.refresh() }
        }
        return Tasks.forResult(null)
    }

    internal fun <T> watch(snapshot: () -> T, listener: EventListener<T>): ListenerRegistration {
        val watch = Watch(snapshot, listener)
        synchronized(this) {
            watches.add(watch)
            watch.refresh()
        }
        return ListenerRegistration { synchronized(this) { watch.active = false; watches.remove(watch) } }
    }

    /** A listener gets the first snapshot at once, then each one that differs from the last, on the main thread. */
    private inner class Watch<T>(val snapshot: () -> T, val listener: EventListener<T>) {
        @Volatile var active = true
        var last: Any? = Unit

        fun refresh() {
            val snap = snapshot()
            if (snap == last) return
            last = snap
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(snap, null) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/**
 * Only SERVER here; Firestore's Source also has DEFAULT and CACHE.
 */
enum class Source { SERVER }

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : com.google.firebase.FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED, FAILED_PRECONDITION }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = ArrayList<Pair<String, (Map<String, Any?>?) -> Map<String, Any?>?>>()

    fun set(documentRef: DocumentReference, data: Any) = apply { writes.add(documentRef.path to setWrite(data, null)) }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions) =
        apply { writes.add(documentRef.path to setWrite(data, options)) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) =
        apply { writes.add(documentRef.path to updateWrite(documentRef.path, data)) }

    fun delete(documentRef: DocumentReference) = apply { writes.add(documentRef.path to { _ -> null }) }

    fun commit(): Task<Void> = db.commit(writes.toList())
}

internal fun setWrite(data: Any, options: SetOptions?): (Map<String, Any?>?) -> Map<String, Any?> {
    // Only a map is accepted here, since any other object fails this cast, whereas Firestore's set
    // also turns a plain object's properties into fields.
    val fields = stored(data) as Map<String, Any?>
    return { old -> if (options?.merge == true && old != null) merged(old, fields) else fields }
}

internal fun updateWrite(path: String, data: Map<String, Any?>): (Map<String, Any?>?) -> Map<String, Any?> = { old ->
    old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
    data.entries.fold(old) { doc, (fieldPath, value) -> withField(doc, fieldPath.split('.'), stored(value)) }
}

/** A copy as Firestore keeps values: maps and lists copied, whole numbers as Long, fractions as Double. */
@Suppress("UNCHECKED_CAST")
private fun stored(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to stored(v) }
    is Collection<*> -> value.map { stored(it) }
    is Array<*> -> value.map { stored(it) }
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    else -> value
}

@Suppress("UNCHECKED_CAST")
private fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> = LinkedHashMap(old).apply {
    for ((k, v) in new) {
        val prev = this[k]
        this[k] = if (prev is Map<*, *> && v is Map<*, *>) merged(prev as Map<String, Any?>, v as Map<String, Any?>) else v
    }
}

@Suppress("UNCHECKED_CAST")
private fun withField(doc: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> = LinkedHashMap(doc).apply {
    this[path[0]] = if (path.size == 1) value
    else withField(this[path[0]] as? Map<String, Any?> ?: emptyMap(), path.drop(1), value)
}

internal fun fieldOf(doc: Map<String, Any?>?, fieldPath: String): Any? =
    fieldPath.split('.').fold(doc as Any?) { v, key -> (v as? Map<*, *>)?.get(key) }
