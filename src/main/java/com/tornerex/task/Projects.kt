/*
 * Turns in-memory task lists and a side map of TaskX entries keyed by task id into the sections
 * each list view shows, plus drag positions, progress counts, search and storage maps. Most list
 * functions pick tasks with Tasks.listOf for the given day, group them, and then sort each group
 * by orderOf with the id as a tie-breaker. A task's project reference counts only if that id is in
 * a set of live project ids, so references to missing projects fall back to the projectless group.
 * The map functions truncate text when writing and fill in defaults when reading, so a stored
 * record survives missing or wrongly typed fields.
 */
package com.tornerex.task

/**
 * De puur-functionele kern voor projecten en gebieden.
 *
 * De domeinregels (groeperen, sorteren, wat onder een project valt, de
 * Logboek-groepering, de voortgang, verslepen, opslagvormen) wonen hier als
 * zuivere functies over in-memory lijsten, zonder Android, zonder Room, zonder
 * Compose.
 */
object Projects {

    // ---- verslepen ----

    /**
     * De weergave-/verslepflag van een taak: de eigen `order`, of het id als
     * terugval (oudste eerst → nieuwe taken onderaan).
     */
    fun orderOf(t: Task, x: TaskX?): Double = x?.order ?: t.id.toDouble()

    /**
     * Een verslepflag tussen twee buren: het gemiddelde, of 1024 voorbij de
     * enige buur. Zonder buren 0.
     */
    fun between(before: Double?, after: Double?): Double = when {
        // With no neighbours the first position is 0.0. Otherwise the result leaves a gap:
        // between(10.0, 20.0) gives 15.0.
        before == null && after == null -> 0.0
        // The first branch already handled the case where both are null, so after is non-null
        // here. Dropping above a task at 10.0 gives -1014.0.
        before == null -> after!! - 1024
        after == null -> before + 1024
        else -> (before + after) / 2
    }

    // ---- interne hulpmiddelen ----

    /** Sorteren op de weergaveflag, met het id als gelijkspel-breker (oudste eerst). */
    private fun sorted(ts: List<Task>, x: Map<Long, TaskX>): List<Task> =
        ts.sortedWith(compareBy({ orderOf(it, x[it.id]) }, { it.id }))

    /**
     * Het project waar een taak onder valt. Een verwijzing naar een project dat
     * niet in [live] zit, telt als geen project.
     */
    private fun projectOf(t: Task, x: Map<Long, TaskX>, live: Set<Long>): Long? =
        x[t.id]?.project?.takeIf { it in live }

    /** Heeft de taak geen ouder-taak? Subtaken tellen niet als losse wortel. */
    private fun top(t: Task, x: Map<Long, TaskX>): Boolean = x[t.id]?.parent == null

    /** De kinderen van een taak, in weergavevolgorde. */
    fun children(parent: Long, tasks: List<Task>, x: Map<Long, TaskX>): List<Task> =
        sorted(tasks.filter { x[it.id]?.parent == parent }, x)

    // ---- de lijsten ----

    /** Inbox: hoofdlijst zonder project, zonder ouder. */
    fun inbox(tasks: List<Task>, x: Map<Long, TaskX>, live: Set<Long>, today: Long): List<Task> =
        sorted(
            tasks.filter { Tasks.listOf(it, today) == TaskList.INBOX && projectOf(it, x, live) == null && top(it, x) },
            x
        )

    /**
     * Today: eerst de dagtaken (Today), dan de Avond-taken, elk in
     * weergavevolgorde.
     */
    fun today(tasks: List<Task>, x: Map<Long, TaskX>, today: Long): List<Section> {
        // Sorting happens before the split. partition keeps relative order, so both halves stay in
        // display order.
        val group = sorted(tasks.filter { Tasks.listOf(it, today) == TaskList.TODAY }, x)
        // partition puts matching tasks first, so the first value holds the evening tasks. The
        // returned list still puts Today first, and both sections are always present, even when
        // empty.
        val (evening, day) = group.partition { Tasks.isEvening(it, today) }
        return listOf(
            Section(Group.Today, day),
            Section(Group.Evening, evening)
        )
    }

    /**
     * De Upcoming-taken, gegroepeerd per kalenderdag (oplopend — dichtstbijzijnde
     * datum bovenaan).
     */
    fun upcoming(tasks: List<Task>, x: Map<Long, TaskX>, today: Long): List<Section> =
        tasks.filter { Tasks.listOf(it, today) == TaskList.UPCOMING }
            .groupBy { it.day!! }
            .toSortedMap()
            .map { (d, ts) -> Section(Group.Day(d), sorted(ts, x)) }

    /**
     * De gedeelde opzet van Anytime en Someday: eerst de taken zonder open
     * project, dan per open project (op projectvolgorde) zijn taken. [someday]
     * kiest de lijst; Inbox-taken met een open project tellen mee bij Anytime.
     */
    fun grouped(
        tasks: List<Task>, x: Map<Long, TaskX>,
        projects: List<Project>, today: Long, someday: Boolean
    ): List<Section> {
        // Projects that are done are hidden. Anytime and Someday tasks that point at them resolve
        // to no project through projectOf, so they land in the Plain section.
        val visProjects = projects.filter { !it.done }.sortedBy { it.order }
        val visible = visProjects.map { it.id }.toSet()

        // Only top-level tasks count. Inbox tasks join Anytime only when they point at an open
        // project. Without one, they stay in the Inbox view.
        val lists = tasks.filter { top(it, x) && when (Tasks.listOf(it, today)) {
            TaskList.ANYTIME -> !someday
            TaskList.SOMEDAY -> someday
            TaskList.INBOX -> !someday && projectOf(it, x, visible) != null
            else -> false
        } }

        // The null key collects every task without a visible project. That includes tasks whose
        // project is done.
        val byProject = lists.groupBy { projectOf(it, x, visible) }
        val sections = mutableListOf<Section>()

        // Projectloze taken vooraan, daarna elk open project dat taken heeft.
        sections += Section(Group.Plain, sorted(byProject[null].orEmpty(), x))
        // The loop walks visProjects instead of the grouped map, so sections follow project order.
        // A project with no matching tasks gets no section.
        for (p in visProjects) {
            val ptasks = byProject[p.id] ?: continue
            sections += Section(Group.InProject(p.id), sorted(ptasks, x))
        }

        // The Plain section is always first and may be empty. Project sections appear only when
        // they have tasks.
        return sections
    }

    /**
     * Logboek: afgevinkt, nieuwste eerst, gegroepeerd per (voltooi-)kalenderdag.
     * Zonder stempel valt de taak op vandaag.
     */
    fun logbook(tasks: List<Task>, today: Long): List<Section> =
        tasks.filter { it.done }
            .sortedByDescending { it.doneAt ?: 0L }
            .groupBy { t -> t.doneAt?.let { Logic.dayOf(it) } ?: today }
            .map { (d, ts) -> Section(Group.DoneOn(d), ts) }

    // ---- een project ----

    /**
     * De open taken van een project, gegroepeerd op hun kopje (de groep zonder
     * kopje eerst, dan de kopjes in projectvolgorde). Verwijst een taak naar een
     * verdwenen kopje, dan valt ze terug onder het deel zonder kopje.
     */
    fun project(p: Project, tasks: List<Task>, x: Map<Long, TaskX>): List<Section> {
        // The project id is compared directly because p itself is given. Done tasks and subtasks
        // are left out.
        val own = tasks.filter { !it.done && x[it.id]?.project == p.id && top(it, x) }
        val live = p.headings.map { it.id }.toSet()
        // A heading id that is not among p's current headings maps to the null key. The task then
        // shows in the section without a heading.
        val byHeading = own.groupBy { val h = x[it.id]?.heading; if (h != null && h in live) h else null }

        val sections = mutableListOf<Section>()
        // The headingless section always comes first. Every heading gets a section in p.headings
        // order, even when empty.
        sections += Section(Group.UnderHeading(null), sorted(byHeading[null].orEmpty(), x))
        for (h in p.headings) sections += Section(Group.UnderHeading(h.id), sorted(byHeading[h.id].orEmpty(), x))

        return sections
    }

    /** De afgevinkte taken van een project, nieuwste eerst. */
    fun doneIn(p: Project, tasks: List<Task>, x: Map<Long, TaskX>): List<Task> =
        tasks.filter { it.done && x[it.id]?.project == p.id }.sortedByDescending { it.doneAt ?: 0L }

    /** De voortgang van een project: (afgewerkt, totaal). */
    fun progress(projectId: Long, tasks: List<Task>, x: Map<Long, TaskX>): Pair<Int, Int> {
        // There is no top-level filter, so subtasks count too. Three tasks with one done gives (1,
        // 3).
        val own = tasks.filter { x[it.id]?.project == projectId }
        return own.count { it.done } to own.size
    }

    // ---- zoeken ----

    /**
     * Zoeken: titel, notitie en labels. Een zoekopdracht die met `#` begint,
     * zoekt alleen de labels. Afgewerkte treffers achteraan, nieuwste eerst.
     */
    fun search(q: String, tasks: List<Task>, x: Map<Long, TaskX>): List<Task> {
        // The query is trimmed and lowercased once. A blank query returns nothing instead of every
        // task.
        val query = q.trim().lowercase()
        if (query.isEmpty()) return emptyList()
        // A lone "#" leaves an empty tag query, which every tag starts with. Every task that has
        // at least one tag then matches.
        val tagQuery = if (query.startsWith("#")) query.removePrefix("#") else null
        val hits = tasks.filter { t ->
            if (tagQuery != null) t.tags.any { it.startsWith(tagQuery) }
            else t.title.lowercase().contains(query) ||
                x[t.id]?.notes?.lowercase()?.contains(query) == true ||
                t.tags.any { it.contains(query) }
        }
        // false sorts before true, so open tasks come first. The key is the negated doneAt, or the
        // id when doneAt is missing, which puts larger values first: done at 900 sorts before done
        // at 500.
        return hits.sortedWith(compareBy({ it.done }, { -(it.doneAt ?: it.id) }))
    }

    // ---- gebieden ----

    /** Opslagvorm van een gebied. */
    fun areaToMap(a: Area): Map<String, Any?> = mapOf(
        "title" to a.title.take(120),
        "order" to a.order,
        "updatedAt" to System.currentTimeMillis()
    )

    /** Terug naar een [Area]; `null` als de naam ontbreekt. */
    fun areaFromMap(id: Long, m: Map<String, Any?>): Area? {
        // A blank or non-string title rejects the whole record. A missing order falls back to the
        // id, matching orderOf's fallback.
        val title = (m["title"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        return Area(id, title, (m["order"] as? Number)?.toDouble() ?: id.toDouble())
    }
    // ---- opslagvormen ----

    fun toMap(p: Project): Map<String, Any?> = mapOf(
        "title" to p.title.take(200),
        "areaId" to p.areaId,
        "notes" to p.notes.take(5000),
        "headings" to p.headings.take(50).map { h -> mapOf("id" to h.id, "t" to h.title.take(120)) },
        "order" to p.order,
        "done" to p.done,
        "doneAt" to p.doneAt,
        "updatedAt" to System.currentTimeMillis()
    )

    /** Terug naar een [Project]; `null` als de titel ontbreekt. */
    fun fromMap(id: Long, m: Map<String, Any?>): Project? {
        // As with areas, a blank or missing title makes the whole project unreadable.
        val title = (m["title"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        // Each heading entry must be a map with a numeric "id" and a string "t", or it is dropped.
        // A missing or non-list value gives no headings.
        @Suppress("UNCHECKED_CAST")
        val headings = (m["headings"] as? List<Any?>)?.mapNotNull { item ->
            val mm = item as? Map<String, Any?> ?: return@mapNotNull null
            val hId = (mm["id"] as? Number)?.toLong() ?: return@mapNotNull null
            val t = mm["t"] as? String ?: return@mapNotNull null
            Heading(hId, t)
        } ?: emptyList()
        // done is true only when the stored value equals true exactly. order defaults to the id so
        // that unordered projects sort oldest first.
        return Project(
            id = id,
            title = title,
            areaId = (m["areaId"] as? Number)?.toLong(),
            notes = (m["notes"] as? String) ?: "",
            headings = headings,
            order = (m["order"] as? Number)?.toDouble() ?: id.toDouble(),
            done = m["done"] == true,
            doneAt = (m["doneAt"] as? Number)?.toLong()
        )
    }

}
