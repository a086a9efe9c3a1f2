/*
 * Turns a text query into a tree of Q nodes and keeps the tasks that tree accepts. The parse step
 * tokenizes the text and builds the tree by recursive descent. run then checks whether the tree
 * asks for completed tasks and builds a project id-to-title map once. It evaluates every task
 * through matches, which bottoms out in atom, and sorts the survivors.
 */
package com.tornerex.task

import java.util.LinkedHashMap

/**
 * Filter queries over tasks: atoms combined with `&`, `|`, `!` and parentheses.
 */
object Filters {

  /** Parse a query, or null if blank/invalid. `(  &  |  !  )` tokens or bare text. */
  fun parse(query: String): Q? {
    // Each operator character becomes its own token, and any run of other characters becomes one
    // trimmed token with its inner spaces kept, so "next 7 days & #work" gives ["next 7 days",
    // "&", "#work"].
    val tokens = Regex("""\s*([&|!()])\s*|([^&|!()]+)""")
      .findAll(query)
      .map { it.groupValues[1].ifEmpty { it.groupValues[2].trim() } }
      .filter { it.isNotEmpty() }
      .toList()
    if (tokens.isEmpty()) return null
    // The cursor sits in a one-element array so the nested local functions share and advance a
    // single position.
    val i = intArrayOf(0)
    fun expr(): Q? {
      fun factor(): Q? {
        // factor binds tightest, then & in term, then | in expr, so "a | b & c" becomes Or(a,
        // And(b, c)).
        when (val t = tokens.getOrNull(i[0])) {
          "!" -> { i[0]++; return factor()?.let { Q.Not(it) } }
          "(" -> {
            i[0]++
            val e = expr() ?: return null
            // A missing closing parenthesis makes the whole query invalid rather than closing it
            // implicitly.
            if (tokens.getOrNull(i[0]) != ")") return null
            i[0]++
            return e
          }
          ")", "&", "|", null -> return null
          else -> return Q.Atom(tokens[i[0]++].lowercase())
        }
      }
      fun term(): Q? {
        var e = factor() ?: return null
        while (tokens.getOrNull(i[0]) == "&") {
          i[0]++
          e = Q.And(e, factor() ?: return null)
        }
        return e
      }
      var e = term() ?: return null
      while (tokens.getOrNull(i[0]) == "|") {
        i[0]++
        e = Q.Or(e, term() ?: return null)
      }
      return e
    }
    val e = expr() ?: return null
    // Leftover tokens make the query invalid; for "a )", parsing stops at ")" and null is
    // returned.
    return if (i[0] == tokens.size) e else null
  }

  /** Does the query mention done, so run() opts back into completed tasks? */
  fun wantsDone(q: Q): Boolean = when (q) {
    is Q.And -> wantsDone(q.a) || wantsDone(q.b)
    is Q.Or -> wantsDone(q.a) || wantsDone(q.b)
    is Q.Not -> false
    is Q.Atom -> q.s == "done" || q.s == "completed"
  }

  /**
   * And and Or short-circuit through Kotlin's && and ||, so the right branch is evaluated only
   * when needed.
   */
  fun matches(
    q: Q,
    t: Task,
    x: TaskX?,
    today: Long,
    projectTitle: (Long?) -> String?,
  ): Boolean = when (q) {
    is Q.And ->
      matches(q.a, t, x, today, projectTitle) && matches(q.b, t, x, today, projectTitle)
    is Q.Or ->
      matches(q.a, t, x, today, projectTitle) || matches(q.b, t, x, today, projectTitle)
    is Q.Not -> !matches(q.q, t, x, today, projectTitle)
    is Q.Atom -> atom(q.s, t, x, today, projectTitle)
  }

  private fun atom(
    s: String,
    t: Task,
    x: TaskX?,
    today: Long,
    projectTitle: (Long?) -> String?,
  ): Boolean {
    val day = t.day
    fun check(a: String): Boolean = when {
      Regex("p[1-4]").matches(a) -> t.priority == a[1].digitToInt()
      // "today" also accepts earlier days, so overdue dated tasks appear in it.
      a == "today" -> day != null && day <= today
      a == "tomorrow" -> day != null && day == today + 1
      // A task counts as overdue when either its day or its deadline from x is before today.
      a == "overdue" -> (day != null && day < today) || (x?.deadline?.let { it < today } ?: false)
      a == "no date" -> day == null
      a == "next 7 days" || a == "7 days" || a == "week" -> day != null && day <= today + 7
      a == "upcoming" -> day != null && day > today
      a == "inbox" || a == "anytime" || a == "someday" -> Tasks.listOf(t, today).name.lowercase() == a
      a == "due" || a == "deadline" -> x?.deadline != null
      a == "recurring" -> x?.repeat != null
      a == "done" || a == "completed" -> t.done
      // A trailing "*" turns the tag into a prefix match, so "#work*" accepts "workshop"; a bare
      // "#" matches nothing.
      a.startsWith("#") -> {
        val tag = a.drop(1)
        tag.isNotEmpty() &&
          t.tags.any { tg ->
            tg.lowercase() == tag || (tag.endsWith("*") && tg.lowercase().startsWith(tag.dropLast(1)))
          }
      }
      a.startsWith("@") -> {
        val p = a.drop(1)
        // Without a project, or with an id absent from the title map, the lookup yields null and
        // the atom is false.
        p.isNotEmpty() && (projectTitle(x?.project)?.lowercase()?.startsWith(p) ?: false)
      }
      else -> {
        // Any other text is a substring search over title and notes; the "search:" prefix lets a
        // reserved word like "done" be searched literally.
        val n = a.removePrefix("search:").trim()
        t.title.lowercase().contains(n) || (x?.notes?.lowercase()?.contains(n) ?: false)
      }
    }
    return check(s)
  }

  /** Run a query over tasks. null if [query] is blank or invalid. */
  fun run(
    query: String,
    tasks: List<Task>,
    x: Map<Long, TaskX>,
    projects: List<Project>,
    today: Long,
  ): List<Task>? {
    val q = parse(query) ?: return null
    val wantsDone = wantsDone(q)
    val titleOf = LinkedHashMap<Long, String>(projects.size.coerceAtLeast(16))
    for (p in projects) titleOf[p.id] = p.title
    // Completed tasks are dropped unless the query mentions done outside a negation. Undated tasks
    // sort last via Long.MAX_VALUE, then by priority, then by Projects.orderOf.
    return tasks
      .filter { (wantsDone || !it.done) && matches(q, it, x[it.id], today) { id -> id?.let { titleOf[it] } } }
      .sortedWith(
        compareBy<Task>(
          { it.day ?: Long.MAX_VALUE },
          { it.priority },
          { Projects.orderOf(it, x[it.id]) },
        )
      )
  }
}
