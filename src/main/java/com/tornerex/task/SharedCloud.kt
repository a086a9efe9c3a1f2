/*
 * Maps shared projects onto Firestore: one project document per numeric id, with tasks, comments
 * and messages subcollections, plus a top-level invites collection matched by lowercased e-mail.
 * The listen methods turn snapshot callbacks into model lists and skip documents whose ids don't
 * parse. The writes are mostly fire-and-return Task calls. share, accept and deleteShared suspend
 * until Firestore confirms. listenTasks fills the creators cache and putTask reads it, so a task
 * keeps its recorded creator only after a task listener for that project has delivered it.
 */
package com.tornerex.task

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/**
 * Cloud Firestore binding for shared projects: the project docs with
 * their tasks, comments and messages, plus the invites collection.
 * Live changes arrive as snapshot-listener callbacks.
 */
class SharedCloud(private val uid: String, email: String?, name: String?) {
    private val db = FirebaseFirestore.getInstance()
    private val projects = db.collection("tornerex_task_shared")
    private val invites = db.collection("tornerex_task_invites")
    /**
     * Null stays null. Otherwise the value is trimmed and lowercased, the same way invite()
     * normalizes addresses, so the exact-match query in listenInvites finds invites typed with
     * other casing or spaces.
     */
    private val email = email?.trim()?.lowercase()

    /** My identity as members see it. */
    private val me = Member(name.orEmpty(), this.email.orEmpty())

    /**
     * A document id is the decimal string of the Long. The listeners parse it back with
     * toLongOrNull and drop any document whose id isn't numeric.
     */
    private fun projectDoc(id: Long) = projects.document(id.toString())
    private fun taskCol(projectId: Long) = projectDoc(projectId).collection("tasks")
    private fun commentCol(projectId: Long) = projectDoc(projectId).collection("comments")
    private fun messageCol(projectId: Long) = projectDoc(projectId).collection("messages")

    // ───────── listeners ─────────

    /** Projects whose member list contains me, sorted by order. */
    fun listenProjects(on: (List<SharedProject>) -> Unit): ListenerRegistration =
        projects.whereArrayContains("members", uid).addSnapshotListener { snap, _ ->
            if (snap != null) on(snap.documents
                .mapNotNull { doc -> doc.id.toLongOrNull()?.let { SharedProject.fromMap(it, doc.data.orEmpty()) } }
                .sortedBy { it.order })
        }

    /** Live tasks of one shared project, creators cached for
     *  [putTask]'s creator-preserving writes. */
    fun listenTasks(projectId: Long, on: (List<SharedTask>) -> Unit): ListenerRegistration =
        taskCol(projectId).addSnapshotListener { snap, _ ->
            if (snap != null) {
                // A task whose document id isn't numeric is skipped here, so it never reaches the
                // cache or the callback.
                val tasks = snap.documents
                    .mapNotNull { doc -> doc.id.toLongOrNull()?.let { SharedTask.fromMap(projectId, it, doc.data.orEmpty()) } }
                // The cache is filled before the callback runs, so a putTask called from inside
                // the callback already sees the creators from this snapshot.
                tasks.forEach { creators[projectId to it.task.id] = it.createdBy }
                on(tasks)
            }
        }

    /** Live comments of one project, sorted by createdAt ascending. */
    fun listenComments(projectId: Long, on: (List<Comment>) -> Unit): ListenerRegistration =
        commentCol(projectId).addSnapshotListener { snap, _ ->
            if (snap != null) on(snap.documents
                .mapNotNull { doc -> Comment.fromMap(doc.id, doc.data.orEmpty()) }
                .sortedBy { it.createdAt })
        }

    /** Live conversation of one project, ordered by createdAt and
     *  limited to the newest 200. */
    fun listenMessages(projectId: Long, on: (List<Message>) -> Unit): ListenerRegistration =
        messageCol(projectId).orderBy("createdAt").limitToLast(200).addSnapshotListener { snap, _ ->
            if (snap != null) on(snap.documents
                .mapNotNull { doc -> Message.fromMap(doc.id, doc.data.orEmpty()) })
        }

    /** My pending invites, matched by my e-mail; none without one. */
    fun listenInvites(on: (List<Invite>) -> Unit): ListenerRegistration {
        // Without an e-mail there is nothing to match. The method delivers one empty list at once
        // and returns a no-op registration, so callers can still call remove().
        val mail = email ?: run { on(emptyList()); return ListenerRegistration { } }
        return invites.whereEqualTo("email", mail).addSnapshotListener { snap, _ ->
            if (snap != null) on(snap.documents.mapNotNull { Invite.fromMap(it.data.orEmpty()) })
        }
    }

    // ───────── membership writes ─────────

    /** Promote a private project: writes the project doc and its tasks
     *  with their X companions, created by me, in batches. */
    suspend fun share(project: Project, tasks: List<Pair<Task, TaskX>>) {
        val shared = SharedProject(
            id = project.id, title = project.title, notes = project.notes,
            headings = project.headings, order = project.order, done = project.done,
            doneAt = project.doneAt, ownerUid = uid,
            memberInfo = mapOf(uid to me),
        )
        // The project document comes first, so it lands in the first committed chunk ahead of its
        // tasks.
        val writes = buildList<Pair<DocumentReference, Map<String, Any?>>> {
            add(projectDoc(shared.id) to shared.toMap())
            for ((task, x) in tasks) {
                add(taskCol(shared.id).document(task.id.toString()) to
                    SharedTask(task, x, createdBy = uid).toMap())
            }
        }
        // Chunked below Firestore's 500-write batch limit. Sequential
        // batches (NOT one big transaction).
        for (chunk in writes.chunked(400)) {
            // Each chunk commits and is awaited before the next starts. For 900 writes the chunks
            // are 400, 400 and 100. If the second commit throws, the first 400 writes stay
            // committed.
            db.batch().also { b ->
                chunk.forEach { (ref, data) -> b.set(ref, data) }
            }.commit().await()
        }
    }

    // ───────── content writes ─────────

    /** Creator of each task seen, so rewrites of a task keep it. */
    private val creators = mutableMapOf<Pair<Long, Long>, String>()

    /**
     * update() fails if the project document doesn't exist, unlike set() in putTask.
     */
    fun putProject(p: SharedProject) = projectDoc(p.id).update(p.contentMap())

    /** Writes the task whole, keeping its known creator (else me). */
    fun putTask(projectId: Long, task: Task, x: TaskX, assignee: String?, parent: Long?) =
        taskCol(projectId).document(task.id.toString()).set(
            SharedTask(task, x, assignee, parent, createdBy = creators[projectId to task.id] ?: uid).toMap()
        )

    /**
     * Only the task document goes. Comments carrying this taskId stay in the comments collection.
     */
    fun deleteTask(projectId: Long, id: Long) = taskCol(projectId).document(id.toString()).delete()

    // ───────── discussion ─────────

    /** Post to a task's discussion under my name. */
    fun addComment(projectId: Long, taskId: Long, text: String) =
        commentCol(projectId).document().let { doc ->
            doc.set(Comment(id = doc.id, taskId = taskId, author = uid,
                authorName = me.name, text = text.trim(),
                createdAt = System.currentTimeMillis()).toMap())
        }

    /** Replaces the text (trimmed, at most 2000 chars) and stamps editedAt. */
    fun editComment(projectId: Long, commentId: String, text: String) =
        commentCol(projectId).document(commentId)
            .update("text", text.trim().take(2000), "editedAt", System.currentTimeMillis())

    fun deleteComment(projectId: Long, commentId: String) =
        commentCol(projectId).document(commentId).delete()

    // ───────── chat + call start ─────────

    private fun post(projectId: Long, text: String, kind: String, url: String?) =
        messageCol(projectId).document().let { doc ->
            doc.set(Message(id = doc.id, author = uid, authorName = me.name,
                text = text, kind = kind, url = url,
                createdAt = System.currentTimeMillis()).toMap())
        }

    /**
     * Trimming happens before truncation. A 2500-char message with leading spaces loses the spaces
     * and then everything past char 2000.
     */
    fun sendMessage(projectId: Long, text: String) = post(projectId, text.trim().take(2000), "text", null)

    /** Posts a "meet" message carrying the project's call URL; returns
     *  the URL and the post's task. */
    fun startCall(projectId: Long): Pair<String, com.google.android.gms.tasks.Task<Void>> {
        // The URL comes only from the project id. The caller gets it back alongside the post and
        // doesn't have to read the message.
        val url = Message.meetUrl(projectId)
        // A blank or whitespace name becomes "Someone". The write isn't awaited, so the caller can
        // open the URL while the post is still pending.
        val push = post(projectId, "${me.name.trim().ifEmpty { "Someone" }} started a call".take(2000),
            "meet", url)
        return url to push
    }

    fun deleteMessage(projectId: Long, messageId: String) =
        messageCol(projectId).document(messageId).delete()

    // ───────── invitations + membership ─────────

    fun invite(projectId: Long, projectTitle: String, email: String): com.google.android.gms.tasks.Task<Void> {
        // The address is normalized like the constructor's email, so the invitee's listenInvites
        // query matches it.
        val inv = Invite(projectId = projectId, projectTitle = projectTitle,
            email = email.trim().lowercase(), invitedBy = uid,
            invitedByName = me.name, createdAt = System.currentTimeMillis())
        // set() replaces any existing document with the same id rather than failing.
        return invites.document(inv.id).set(inv.toMap())
    }

    /** Accept = add my uid + my roster row + delete the invite — one
     *  transaction, failing if the invite was withdrawn. */
    suspend fun accept(invite: Invite) {
        val ref = invites.document(invite.id)
        // The read comes before any write, as Firestore transactions require. error() throws and
        // aborts the transaction. await() then rethrows, so nothing is written.
        db.runTransaction { tx ->
            if (!tx.get(ref).exists()) error("Invite was withdrawn")
            // arrayUnion adds my uid only if it is absent, so accepting twice leaves one entry.
            // The nested field path writes only my memberInfo row and leaves the other members'
            // rows untouched.
            tx.update(projectDoc(invite.projectId),
                FieldPath.of("members"), FieldValue.arrayUnion(uid),
                FieldPath.of("memberInfo", uid), me.toMap())
            // Deleting inside the same transaction means a retry after success finds the invite
            // gone and fails instead of joining twice.
            tx.delete(ref)
        }.await()
    }

    /**
     * Only the invite is removed. The project and its member list are left as they are.
     */
    fun decline(invite: Invite) = invites.document(invite.id).delete()

    /** Drops the member's uid and roster row from the project. */
    fun removeMember(projectId: Long, memberUid: String) =
        projectDoc(projectId).update(
            FieldPath.of("members"), FieldValue.arrayRemove(memberUid),
            FieldPath.of("memberInfo", memberUid), FieldValue.delete())

    /**
     * Leaving uses the same path as removing someone, with my own uid.
     */
    fun leave(projectId: Long) = removeMember(projectId, uid)

    /** Owner only: deletes the tasks, comments, messages and invites in
     *  pages of 400, then the project doc last. */
    suspend fun deleteShared(projectId: Long) {
        // A missing project document has no ownerUid. getString then returns null, which never
        // equals uid, so the call fails the owner check.
        val (ref, snap) = projectDoc(projectId).let { it to it.get().await() }
        if (snap.getString("ownerUid") != uid) error("Only the owner can delete a shared project")
        // Each pass fetches the first 400 remaining matches and deletes them in one batch. Deleted
        // documents no longer match, so the loop ends once a query comes back empty.
        suspend fun wipe(query: Query) {
            while (true) {
                val docs = query.limit(400).get().await().documents
                if (docs.isEmpty()) break
                db.batch().also { b -> docs.forEach { b.delete(it.reference) } }.commit().await()
            }
        }
        wipe(taskCol(projectId))
        wipe(commentCol(projectId))
        wipe(messageCol(projectId))
        // Invites are matched by the string form of the project id.
        wipe(invites.whereEqualTo("projectId", projectId.toString()))
        // The project document is deleted last. If a wipe fails midway, the project and its
        // ownerUid still exist, so the owner check passes and the method can be run again.
        ref.delete().await()
    }
}
