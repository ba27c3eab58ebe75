// Stands in for Cloud Firestore's references, queries and snapshots (firebase-firestore, not served here):
// reads and writes go to the in-process store of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
    private val orders: List<Pair<String, Direction>>,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(db, collectionPath, filters + (field to value), orders)

    fun orderBy(field: String, direction: Direction) =
        Query(db, collectionPath, filters, orders + (field to direction))

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    /**
     * The source is ignored, and every read comes from the one in-memory store; Firestore answers
     * a SERVER read only from the backend.
     */
    fun get(source: Source): Task<QuerySnapshot> = get()

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.watch(::snapshot, listener)

    /** Documents with every filter equal, ordered by each orderBy field (those without it left out), then by id. */
    private fun snapshot(): QuerySnapshot {
        val matching = db.readCollection(collectionPath).filter { (_, data) ->
            filters.all { (field, value) -> sameValue(fieldOf(data, field), value) } &&
                orders.all { (field, _) -> fieldOf(data, field) != null }
        }
        val order = orders.fold(Comparator<Pair<String, Map<String, Any?>>> { _, _ -> 0 }) { acc, (field, direction) ->
            acc.then { a, b ->
                val c = compareFieldValues(fieldOf(a.second, field), fieldOf(b.second, field))
                if (direction == Direction.DESCENDING) -c else c
            }
        }
            .thenBy { it.first }
        return QuerySnapshot(matching.sortedWith(order).map { (path, data) -> DocumentSnapshot(DocumentReference(db, path), data) })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path, emptyList(), emptyList()) {
    fun document(documentPath: String) = DocumentReference(db, "$collectionPath/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Any): Task<Void> = db.commit(listOf(path to setWrite(data, null)))

    fun set(data: Any, options: SetOptions): Task<Void> = db.commit(listOf(path to setWrite(data, options)))

    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(path to updateWrite(path, data)))

    fun delete(): Task<Void> = db.commit(listOf(path to { _ -> null }))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = db.watch(::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(this, db.read(path))

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists() = fields != null

    fun get(field: String): Any? = fieldOf(fields, field)

    fun getString(field: String) = get(field) as? String

    fun getBoolean(field: String) = get(field) as? Boolean

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.fields == fields

    override fun hashCode() = reference.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents

    override fun hashCode() = documents.hashCode()
}

/** Numbers equal by value (1 == 1.0), as Firestore compares them. */
private fun sameValue(a: Any?, b: Any?) =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/**
 * Values of different types are compared by their text here; Firestore orders them by type first,
 * with booleans before numbers and numbers before strings.
 */
@Suppress("UNCHECKED_CAST")
private fun compareFieldValues(a: Any?, b: Any?): Int = when {
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is Comparable<*> && a.javaClass == b?.javaClass -> (a as Comparable<Any>).compareTo(b)
    else -> a.toString().compareTo(b.toString())
}
