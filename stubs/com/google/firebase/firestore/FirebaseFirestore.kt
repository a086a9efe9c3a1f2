/*
 * STAND-IN for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
 * serves: a small working database held in memory in the app's process, with only the members the
 * app calls. Documents live under slash-separated paths; writes (set, set with merge, update with
 * field paths and FieldValue increment/arrayUnion/arrayRemove/delete, delete, batches and
 * transactions) apply at once and all-or-nothing, and stored values take Firestore's shapes
 * (integers as Long, decimals as Double). Queries filter (whereEqualTo, whereArrayContains), order
 * (orderBy) and cut (limit, limitToLast). Snapshot listeners hear the current state at once and
 * then every change until removed; like Firestore's, they are called on the main looper. Nothing
 * outlives the process.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.TreeMap

/**
 * Only two codes here; Firestore's own Code enum has many more, such as ABORTED, PERMISSION_DENIED
 * and UNAVAILABLE.
 */
class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        @JvmStatic
        fun of(vararg fieldNames: String): FieldPath = FieldPath(fieldNames.toList())
    }
}

/** Write-time operations on a field's stored value. */
abstract class FieldValue internal constructor() {
    internal abstract fun on(current: Any?): Any?

    private object Delete : FieldValue() {
        override fun on(current: Any?) = Delete
    }

    private class Increment(val by: Long) : FieldValue() {
        override fun on(current: Any?) = when (current) {
            is Long -> current + by
            is Double -> current + by
            else -> by
        }
    }

    private class ArrayUnion(val items: List<Any?>) : FieldValue() {
        override fun on(current: Any?) = (current as? List<*>).orEmpty().let { it + items.filter { x -> x !in it } }
    }

    private class ArrayRemove(val items: List<Any?>) : FieldValue() {
        override fun on(current: Any?) = (current as? List<*>).orEmpty().filter { it !in items }
    }

    companion object {
        @JvmStatic fun delete(): FieldValue = Delete
        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map(::norm))
        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.map(::norm))
        internal fun isDelete(v: Any?) = v === Delete
    }
}

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    val id: String get() = reference.id
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?
    fun exists() = fields != null
    /**
     * This stub reads only a top-level key and gives null for any value that is not a String.
     * Firestore reads a dot-separated field path and throws when the value there is not a String.
     */
    fun getString(field: String): String? = fields?.get(field) as? String
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: String? = null,
    private val limit: Long? = null,
    private val last: Boolean = false,
) {
    private fun narrow(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: String? = this.order,
        limit: Long? = this.limit,
        last: Boolean = this.last,
    ) = Query(db, path, filters + listOfNotNull(filter), order, limit, last)

    /**
     * Matching uses Kotlin equality, so a stored Long 1 does not match a Double 1.0 here, while
     * Firestore compares numbers by value across integers and doubles.
     */
    fun whereEqualTo(field: String, value: Any?): Query = norm(value).let { v -> narrow({ valueAt(it, field) == v }) }
    fun whereArrayContains(field: String, value: Any): Query =
        norm(value).let { v -> narrow({ (valueAt(it, field) as? List<*>)?.contains(v) == true }) }
    fun orderBy(field: String): Query = narrow(order = field)
    fun limit(limit: Long): Query = narrow(limit = limit, last = false)
    /**
     * No orderBy is required here, while Firestore throws when a limitToLast query without an
     * orderBy clause is read or listened to.
     */
    fun limitToLast(limit: Long): Query = narrow(limit = limit, last = true)

    /**
     * The Task returned here has already finished, while Firestore's get returns a Task that
     * completes later.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.read { run() })

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ it.substringBeforeLast('/') == path }, { run() }, { it.documents.map { d -> d.id to d.data } }, listener)

    /** Matching documents, ordered by document id or by the orderBy field (which they must have). */
    internal fun run(): QuerySnapshot {
        var docs = db.docs.subMap("$path/", "$path/\uffff").filterKeys { '/' !in it.substring(path.length + 1) }
            .filter { (_, d) -> filters.all { f -> f(d) } }.toList()
        order?.let { o -> docs = docs.filter { hasField(it.second, o) }.sortedWith { a, b -> compare(valueAt(a.second, o), valueAt(b.second, o)) } }
        limit?.let { n -> docs = if (last) docs.takeLast(n.toInt()) else docs.take(n.toInt()) }
        return QuerySnapshot(docs.map { (p, d) -> DocumentSnapshot(DocumentReference(db, p), d) })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    val id: String get() = path.substringAfterLast('/')
    fun document(): DocumentReference = document(autoId())
    /**
     * No path check here, while Firestore throws when the resulting path does not have an even
     * number of segments and so names no document.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write.Set(path, data, false)))
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = db.commit(listOf(Write.Set(path, data, true)))
    fun update(data: Map<String, Any?>): Task<Void> =
        db.commit(listOf(Write.Update(path, data.map { (k, v) -> k.split('.') to v })))
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        db.commit(listOf(Write.Update(path, pairs(field, value, moreFieldsAndValues))))
    fun update(fieldPath: FieldPath, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        db.commit(listOf(Write.Update(path, pairs(fieldPath, value, moreFieldsAndValues))))
    fun delete(): Task<Void> = db.commit(listOf(Write.Delete(path)))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.read { snapshot() })

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ it == path }, { snapshot() }, { it.data }, listener)

    internal fun snapshot() = DocumentSnapshot(this, db.docs[path])
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()
    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write.Set(ref.path, data, false) }
    fun delete(ref: DocumentReference) = apply { writes += Write.Delete(ref.path) }
    /**
     * This stub lets a batch be committed again, while Firestore throws if a WriteBatch is used
     * after commit.
     */
    fun commit(): Task<Void> = db.commit(writes.toList())
}

/** Reads see the database as it stands; the writes apply together when the function returns. */
class Transaction internal constructor() {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<Write>()
    fun get(ref: DocumentReference): DocumentSnapshot = ref.snapshot()
    fun update(ref: DocumentReference, fieldPath: FieldPath, value: Any?, vararg moreFieldsAndValues: Any?) =
        apply { writes += Write.Update(ref.path, pairs(fieldPath, value, moreFieldsAndValues)) }
    fun delete(ref: DocumentReference) = apply { writes += Write.Delete(ref.path) }
}

internal sealed class Write(val path: String) {
    /** The document after this write, or null when there is none. */
    abstract fun on(doc: Map<String, Any?>?): Map<String, Any?>?

    class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path) {
        override fun on(doc: Map<String, Any?>?) = put(if (merge) doc.orEmpty() else emptyMap(), data)

        /** Merges nested maps field by field; other values replace what was there. */
        private fun put(into: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> {
            val out = LinkedHashMap(into)
            for ((k, v) in data) {
                if (v is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    out[k] = put(if (merge) (into[k] as? Map<String, Any?>).orEmpty() else emptyMap(), v as Map<String, Any?>)
                } else setField(out, listOf(k), v)
            }
            return out
        }
    }

    class Update(path: String, val fields: List<Pair<List<String>, Any?>>) : Write(path) {
        override fun on(doc: Map<String, Any?>?): Map<String, Any?> {
            doc ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
            val out = LinkedHashMap(doc)
            fields.forEach { (f, v) -> setField(out, f, v) }
            return out
        }
    }

    class Delete(path: String) : Write(path) {
        override fun on(doc: Map<String, Any?>?): Map<String, Any?>? = null
    }
}

class FirebaseFirestore private constructor() {
    /** Every document by its full path; each stored map is never changed, only replaced. */
    internal val docs = TreeMap<String, Map<String, Any?>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)
    fun batch() = WriteBatch(this)

    /**
     * The function runs once under the lock, and reads may follow writes. Firestore retries a
     * transaction that meets contention and fails one that reads after it has written.
     */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = synchronized(this) {
        val tx = Transaction()
        try {
            val result = updateFunction.apply(tx)
            applyWrites(tx.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Nothing to point elsewhere: this stand-in is the database, in the app's process. */
    fun useEmulator(host: String, port: Int) {}

    internal fun <T> read(block: () -> T): T = synchronized(this, block)

    internal fun commit(writes: List<Write>): Task<Void> = synchronized(this) {
        try {
            applyWrites(writes)
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Applies all the writes or, if one fails, none; then tells the listeners whose view changed. */
    private fun applyWrites(writes: List<Write>) {
        val after = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) after[w.path] = w.on(if (w.path in after) after[w.path] else docs[w.path])
        after.forEach { (p, d) -> if (d == null) docs.remove(p) else docs[p] = d }
        watches.forEach { it.changed(after.keys) }
    }

    private val watches = java.util.concurrent.CopyOnWriteArrayList<Watch<*>>()

    private inner class Watch<T>(
        val affects: (String) -> Boolean,
        val take: () -> T,
        val content: (T) -> Any?,
        val listener: EventListener<T>,
    ) {
        @Volatile var live = true
        var seen: Any? = Unit

        fun changed(paths: Set<String>) {
            if (paths.any(affects)) fire()
        }

        /** Skips a change that leaves what this listener sees as it was. */
        fun fire() {
            val snap = take()
            val now = content(snap)
            if (now == seen) return
            seen = now
            main.post { if (live) listener.onEvent(snap, null) }
        }
    }

    internal fun <T> watch(affects: (String) -> Boolean, take: () -> T, content: (T) -> Any?, l: EventListener<T>) =
        synchronized(this) {
            val w = Watch(affects, take, content, l)
            watches += w
            w.fire()
            ListenerRegistration { w.live = false; watches -= w }
        }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
private fun autoId() = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

/** Values as Firestore gives them back: integers as Long, decimals as Double, copied maps and lists. */
internal fun norm(v: Any?): Any? = when (v) {
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Map<*, *> -> v.entries.associate { (k, x) -> k.toString() to norm(x) }
    is Collection<*> -> v.map(::norm)
    is Array<*> -> v.map(::norm)
    else -> v
}

private fun pairs(first: Any, value: Any?, more: Array<out Any?>): List<Pair<List<String>, Any?>> =
    (listOf(first, value) + more).chunked(2).map { (f, v) -> (if (f is FieldPath) f.segments else (f as String).split('.')) to v }

/** Sets a (nested) field, resolving FieldValue operations against what is stored there. */
private fun setField(doc: MutableMap<String, Any?>, path: List<String>, value: Any?) {
    val k = path.first()
    if (path.size > 1) {
        @Suppress("UNCHECKED_CAST")
        val inner = LinkedHashMap((doc[k] as? Map<String, Any?>).orEmpty())
        setField(inner, path.drop(1), value)
        doc[k] = inner
        return
    }
    val v = if (value is FieldValue) value.on(doc[k]) else norm(value)
    if (FieldValue.isDelete(v)) doc.remove(k) else doc[k] = v
}

private fun valueAt(doc: Map<String, Any?>, field: String): Any? =
    field.split('.').fold(doc as Any?) { m, k -> (m as? Map<*, *>)?.get(k) }

private fun hasField(doc: Map<String, Any?>, field: String): Boolean {
    val parts = field.split('.')
    val parent = parts.dropLast(1).fold(doc as Any?) { m, k -> (m as? Map<*, *>)?.get(k) }
    return (parent as? Map<*, *>)?.containsKey(parts.last()) == true
}

/** Firestore's order of values: null, booleans, numbers, strings, then the rest. */
private fun compare(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is String -> a.compareTo(b as String)
        else -> 0
    }
}
