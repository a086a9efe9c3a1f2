/*
 * Mirrors the app's entities into Firestore subcollections under one per-user document. `listen`
 * attaches one snapshot listener per collection, decodes each snapshot into domain objects and
 * hands them to the matching `Listeners` callback. The put and delete methods write or remove
 * single documents keyed by the decimal string of the entity's Long id, without waiting for the
 * result. Only the bulk operations (`deleteUsage`, `deleteEverything`, `export`) suspend and await
 * Firestore. The registrations returned by `listen` are the caller's to remove when updates should
 * stop.
 */
package com.tornerex.task

import com.tornerex.task.focus.FocusRecord
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * SYNCHRONIZATION BETWEEN DEVICES (Firestore), one collection per entity, e.g.:
 *   tornerex_task_users/{uid}/tasks/{id}
 *   tornerex_task_users/{uid}/habits/{id}
 *   tornerex_task_users/{uid}/sessions/{endedAt}
 *   tornerex_task_users/{uid}/taskx/{taskId}
 *   tornerex_task_users/{uid}/prefs/main          onboarding (goal + focus)
 */
open class Cloud(uid: String) {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Every collection hangs off this one document, so all reads and writes are confined to the
     * uid passed at construction.
     */
    private val root = db.collection("tornerex_task_users").document(uid)
    private fun col(name: String) = root.collection(name)

    /** Callbacks for all entities; each delivers the full decoded collection. */
    class Listeners(
        val onTasks: (List<Task>) -> Unit,
        val onHabits: (List<Habit>) -> Unit,
        val onSessions: (List<Session>) -> Unit,
        val onTaskX: (Map<Long, TaskX>) -> Unit,
        val onHabitX: (Map<Long, HabitX>) -> Unit,
        val onPrefs: (CloudPrefs?) -> Unit,
        val onCal: (Map<Long, CalLink>) -> Unit,
        val onAreas: (List<Area>) -> Unit,
        val onProjects: (List<Project>) -> Unit,
        val onComments: (List<TaskComment>) -> Unit,
        val onFilters: (List<SavedFilter>) -> Unit,
        val onError: (Exception) -> Unit,
        val onNotes: (List<Note>) -> Unit = {},
        val onExams: (List<Exam>) -> Unit = {},
        val onCards: (List<Card>) -> Unit = {},
    )

    /**
     * Each callback receives the whole decoded collection on every snapshot, never a delta. Only
     * tasks, habits and sessions forward listener errors to onError; the other listeners ignore
     * the error and just skip a null snapshot. The list holds one registration per collection, and
     * the caller must call remove on each of them.
     */
    fun listen(l: Listeners): List<ListenerRegistration> {
        return listOf(
            col("tasks").addSnapshotListener { s, e ->
                if (e != null) l.onError(e) else if (s != null)
                    // Documents whose id is not a Long are dropped: "1712" becomes 1712, "abc" is
                    // skipped. A document with no data is decoded from an empty map.
                    l.onTasks(s.documents.mapNotNull { Tasks.fromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap()) })
            },
            col("habits").addSnapshotListener { s, e ->
                if (e != null) l.onError(e) else if (s != null)
                    // Sorting by id gives a stable order whatever order Firestore returns the
                    // documents in.
                    l.onHabits(s.documents.mapNotNull { habit(it.id, it.data ?: emptyMap()) }.sortedBy { it.id })
            },
            col("sessions").addSnapshotListener { s, e ->
                if (e != null) l.onError(e) else if (s != null)
                    // `session` drops documents lacking a numeric endedAt or minutes, and the rest
                    // arrive oldest first.
                    l.onSessions(s.documents.mapNotNull { session(it.data ?: emptyMap()) }.sortedBy { it.endedAt })
            },
            col("taskx").addSnapshotListener { s, _ ->
                if (s != null) l.onTaskX(s.documents.mapNotNull {
                    val id = it.id.toLongOrNull() ?: return@mapNotNull null
                    // Firestore ids are unique within a collection, so `toMap` never has to
                    // resolve duplicate keys.
                    id to Recurrence.fromMap(it.data ?: emptyMap())
                }.toMap())
            },
            col("habitx").addSnapshotListener { s, _ ->
                if (s != null) l.onHabitX(s.documents.mapNotNull {
                    val id = it.id.toLongOrNull() ?: return@mapNotNull null
                    id to HabitRules.fromMap(it.data ?: emptyMap())
                }.toMap())
            },
            col("prefs").document("main").addSnapshotListener { s, _ ->
                if (s != null) {
                    // `data` is null when prefs/main does not exist, and onPrefs then receives
                    // null rather than default preferences.
                    val d = s.data
                    l.onPrefs(d?.let {
                        // A non-numeric onboardedAt or voiceConsentAt becomes null, goals keeps
                        // only its string entries, and focusMin is null when it is absent or not a
                        // number.
                        CloudPrefs(
                            when (val o = it["onboardedAt"]) {
                                is Number -> o.toLong()
                                else -> null
                            },
                            (it["goals"] as? List<*>)?.mapNotNull { g -> g as? String } ?: emptyList(),
                            (it["focusMin"] as? Number)?.toInt(),
                            when (val vc = it["voiceConsentAt"]) {
                                is Number -> vc.toLong()
                                else -> null
                            }
                        )
                    })
                }
            },
            col("calmap").addSnapshotListener { s, _ ->
                if (s != null) l.onCal(s.documents.mapNotNull {
                    val id = it.id.toLongOrNull() ?: return@mapNotNull null
                    // Mappings without a string eventId are skipped, while start and end may each
                    // be null.
                    val ev = it.getString("eventId") ?: return@mapNotNull null
                    id to CalLink(id, ev, it.getString("start"), it.getString("end"))
                }.toMap())
            },
            col("areas").addSnapshotListener { s, _ ->
                if (s != null) l.onAreas(s.documents.mapNotNull {
                    // Areas, projects and filters are sorted by their order field; comments are
                    // sorted by createdAt.
                    Projects.areaFromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap())
                }.sortedBy { a -> a.order })
            },
            col("projects").addSnapshotListener { s, _ ->
                if (s != null) l.onProjects(s.documents.mapNotNull {
                    Projects.fromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap())
                }.sortedBy { pr -> pr.order })
            },
            col("comments").addSnapshotListener { s, _ ->
                if (s != null) l.onComments(s.documents.mapNotNull {
                    Notes.commentFromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap())
                }.sortedBy { c -> c.createdAt })
            },
            col("filters").addSnapshotListener { s, _ ->
                if (s != null) l.onFilters(s.documents.mapNotNull {
                    Notes.filterFromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap())
                }.sortedBy { f -> f.order })
            },
            col("notes").addSnapshotListener { s, _ ->
                if (s != null) l.onNotes(s.documents.mapNotNull {
                    // Notes are passed on in snapshot order, with no sorting, unlike the other
                    // collections.
                    Study.noteFromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap())
                })
            },
            col("exams").addSnapshotListener { s, _ ->
                if (s != null) l.onExams(s.documents.mapNotNull {
                    // Exams arrive ordered by day, and cards by id.
                    Study.examFromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap())
                }.sortedBy { e -> e.day })
            },
            col("cards").addSnapshotListener { s, _ ->
                if (s != null) l.onCards(s.documents.mapNotNull {
                    Study.cardFromMap(it.id.toLongOrNull() ?: return@mapNotNull null, it.data ?: emptyMap())
                }.sortedBy { c -> c.id })
            },
        )
    }

    // ── documents ────────────────────────────────────────────────────────────
    fun put(c: TaskComment) { col("comments").document(c.id.toString()).set(Notes.commentToMap(c)) }
    fun deleteComment(id: Long) { col("comments").document(id.toString()).delete() }
    fun put(f: SavedFilter) { col("filters").document(f.id.toString()).set(Notes.filterToMap(f)) }
    fun deleteFilter(id: Long) { col("filters").document(id.toString()).delete() }
    fun put(n: Note) { col("notes").document(n.id.toString()).set(Study.noteToMap(n)) }
    fun deleteNote(id: Long) { col("notes").document(id.toString()).delete() }
    fun put(e: Exam) { col("exams").document(e.id.toString()).set(Study.examToMap(e)) }
    fun deleteExam(id: Long) { col("exams").document(id.toString()).delete() }
    fun put(c: Card) { col("cards").document(c.id.toString()).set(Study.cardToMap(c)) }
    fun deleteCard(id: Long) { col("cards").document(id.toString()).delete() }
    fun put(a: Area) { col("areas").document(a.id.toString()).set(Projects.areaToMap(a)) }
    fun deleteArea(id: Long) { col("areas").document(id.toString()).delete() }
    open fun put(p: Project) { col("projects").document(p.id.toString()).set(Projects.toMap(p)) }
    open fun deleteProject(id: Long) { col("projects").document(id.toString()).delete() }

    /**
     * `set` without merge options replaces the whole document with only the fields that
     * `Tasks.toMap` produces.
     */
    open fun put(t: Task) { col("tasks").document(t.id.toString()).set(Tasks.toMap(t)) }
    /**
     * The task's taskx extras are deleted along with it, so no extras document outlives its task.
     */
    open fun deleteTask(id: Long) {
        col("tasks").document(id.toString()).delete()
        col("taskx").document(id.toString()).delete()
    }

    /**
     * An empty TaskX removes the document instead of storing an empty one, so listeners then see
     * no extras for that id.
     */
    open fun putExtras(id: Long, x: TaskX) {
        val doc = col("taskx").document(id.toString())
        if (x.isEmpty()) doc.delete() else doc.set(Recurrence.toMap(x))
    }

    /**
     * doneDays is sorted before writing so the stored list is deterministic; `habit` reads it back
     * into a set.
     */
    fun put(h: Habit) {
        col("habits").document(h.id.toString()).set(
            mapOf("name" to h.name, "hue" to h.hue, "doneDays" to h.doneDays.sorted()))
    }

    fun putHabitX(id: Long, x: HabitX) {
        col("habitx").document(id.toString()).set(HabitRules.toMap(x))
    }

    /**
     * The habitx rules document is removed too, matching `deleteTask`.
     */
    fun deleteHabit(id: Long) {
        col("habits").document(id.toString()).delete()
        col("habitx").document(id.toString()).delete()
    }

    fun add(r: FocusRecord) {
        // Writes the full record; if that write fails, retries with the minimal shape.
        val base = mapOf("endedAt" to r.endedAt, "minutes" to r.minutes, "taskId" to r.taskId)
        // The session document id is endedAt, so a second record with the same endedAt replaces
        // the first.
        val ref = col("sessions").document(r.endedAt.toString())
        ref.set(base + mapOf(
            "startedAt" to r.startedAt,
            "mode" to r.mode.name,
            "plannedMin" to r.plannedMin,
            "outcome" to r.outcome.name,
            "restarted" to r.restarted
        )).addOnFailureListener {
            // The fallback keeps only endedAt, minutes and taskId; `session` needs just endedAt
            // and minutes and reads the rest as nullable.
            ref.set(base)
        }
        // Adds the focused minutes to the task's running total.
        r.taskId?.let { id ->
            col("tasks").document(id.toString())
                .update("focusMin", FieldValue.increment(r.minutes.toLong()))
        }
    }

    /** Onboarding preferences (goal + focus). Partial merge — does not overwrite other fields. */
    fun putPrefs(fields: Map<String, Any>) {
        // updatedAt is stamped on every call, and the merge leaves fields not named in `fields`
        // unchanged.
        col("prefs").document("main").set(fields + ("updatedAt" to System.currentTimeMillis()),
            SetOptions.merge())
    }

    /**
     * Daily aggregate of app usage.
     * One document per day (idempotent upsert); total minutes, the unlock count
     * and the first 10 entries of `top` = [(package, minutes)].
     */
    fun putUsage(day: Long, totalMin: Int, unlocks: Int, top: List<Pair<String, Int>>) {
        // The day is the document id, so writing the same day again replaces it. totalMin is
        // clamped to 0..1440 (1500 becomes 1440), unlocks to 0..5000, each package name is cut to
        // 60 characters, and only the first 10 entries of top are kept.
        col("usage").document(day.toString()).set(mapOf(
            "day" to day,
            "totalMin" to totalMin.coerceIn(0, 24 * 60),
            "unlocks" to unlocks.coerceIn(0, 5000),
            "topApps" to top.take(10).map { (p, m) ->
                mapOf("p" to p.take(60), "m" to m)
            },
            "updatedAt" to System.currentTimeMillis()
        ))
    }

    /** Wipes the app-usage sync collection. */
    suspend fun deleteUsage() = deleteCollection("usage")

    /** Wipes the whole cloud tree, including prefs. */
    suspend fun deleteEverything() {
        // Collections are wiped one after another, each fully awaited; a failure in any of them
        // propagates and leaves the later ones untouched.
        listOf("tasks", "habits", "sessions", "taskx", "habitx", "prefs",
               "usage", "calmap", "areas", "projects", "comments", "filters",
               "notes", "exams", "cards").forEach { deleteCollection(it) }
    }

    /** Exports every collection as a list of `{id, ...fields}` maps. */
    suspend fun export(): Map<String, List<Map<String, Any?>>> {
        // LinkedHashMap keeps the collections in the order listed below in the result.
        val out = LinkedHashMap<String, List<Map<String, Any?>>>()
        for (name in listOf("tasks", "habits", "sessions", "taskx", "habitx", "prefs", "usage",
                            "calmap", "areas", "projects", "comments", "filters", "notes", "exams", "cards")) {
            // One full fetch per collection, in sequence; a failed fetch throws out of `export`
            // with nothing returned.
            val snap = col(name).get().await()
            // "id" comes first, but a stored field also named "id" overrides it, because the
            // right-hand map wins in `+`.
            out[name] = snap.documents.map { mapOf("id" to it.id) + (it.data ?: emptyMap()) }
        }
        return out
    }

    /**
     * Deletes in batches of at most 400 documents, which stays under Firestore's 500-write batch
     * limit. It then queries again and stops only when a fetch comes back empty, so collections of
     * any size are cleared.
     */
    private suspend fun deleteCollection(name: String) {
        while (true) {
            val snap = col(name).limit(400).get().await()
            if (snap.documents.isEmpty()) break
            val b = db.batch()
            snap.documents.forEach { b.delete(it.reference) }
            b.commit().await()
        }
    }

    // ── decoding ─────────────────────────────────────────────────────────────
    private fun habit(id: String, m: Map<String, Any>): Habit? {
        // A missing or blank name rejects the habit.
        val name = (m["name"] as? String)?.ifBlank { null } ?: return null
        val done = (m["doneDays"] as? List<*>)?.mapNotNull { (it as? Number)?.toLong() }?.toSet() ?: emptySet()
        // A non-numeric id rejects the habit, a missing hue defaults to 0, and non-numeric
        // doneDays entries are dropped.
        return Habit(id.toLongOrNull() ?: return null, name, (m["hue"] as? Number)?.toInt() ?: 0, done)
    }

    /**
     * A `return null` inside an argument abandons construction, so a missing endedAt or minutes
     * yields no Session.
     */
    private fun session(m: Map<String, Any>): Session? { return Session(
        endedAt = (m["endedAt"] as? Number)?.toLong() ?: return null,
        minutes = (m["minutes"] as? Number)?.toInt() ?: return null,
        taskId = (m["taskId"] as? Number)?.toLong(),
        mode = m["mode"] as? String,
        outcome = m["outcome"] as? String,
        startedAt = (m["startedAt"] as? Number)?.toLong()
    ) }
}
