/*
 * Turns raw usage events into per-app foreground time, per-local-hour totals, launch counts and
 * unlock counts for the window [from, to). aggregate sorts the events and walks them once, keeping
 * per-package open-session state in local maps. Every finished session goes through addUsage,
 * which clamps it to the window and passes it to spread for hourly bucketing. Events before from
 * only set up sessions and last-close times, so callers can pass a pre-window to catch sessions
 * already open at the boundary.
 */
package com.tornerex.task.usage

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Agregador PURO (JVM, sem Android) do tempo de uso por app a partir dos eventos de uso.
 *
 * Regras:
 *  - abre sessão no RESUMED; fecha no último PAUSED/STOPPED (multi-janela: só fecha quando
 *    todas as classes abertas do pacote pausaram);
 *  - tela desligada, keyguard exibido e quedas (SHUTDOWN/boot) fecham todas as sessões abertas
 *    no instante do evento, sem contar o salto até o próximo RESUMED como U+23F2;
 *  - sessão sem fechamento dentro do período é fechada no fim do período;
 *  - borda de período: sessões que cruzam a borda são cortadas (não atribuídas ao dia anterior);
 *  - U+1F4F1 = aberturas só se desde o último fechamento do mesmo app passaram > JOIN_GAP_MS,
 *    contando dentro do período (abertura antes da borda não o suja);
 *  - U*1F550 = tempo por hora cheia LOCAL;
 *  - happened=false se a lista não tem nenhum evento dentro do período.
 */
object UsageAggregator {

    /**
     * A package reopened no more than 30 000 ms after its last close continues the earlier launch
     * instead of counting a new one.
     */
    private const val JOIN_GAP_MS = 30_000L

    fun aggregate(
        events: List<UsageEv>,
        from: Long,
        to: Long,
        zone: ZoneId,
        ignore: Set<String> = emptySet(),
    ): UsageSummary {
        val perApp = HashMap<String, Long>()
        val hourly = LongArray(24)
        val launches = HashMap<String, Int>()
        val openSince = HashMap<String, Long>()                 // pkg -> início da sessão aberta
        val openClasses = HashMap<String, MutableSet<String>>() // pkg -> classes abertas
        val lastClose = HashMap<String, Long>()                 // pkg -> último fechamento global
        val seenInPeriod = HashSet<String>()                    // pkg já visto dentro do período
        var unlocks = 0
        var happened = false

        // Fecha a sessão aberta do pacote no instante `end` (já clampado ao período pelo addUsage).
        fun close(pkg: String, end: Long) {
            // Returns without effect when no session is open, so closing every package at screen
            // off and again at the end does no harm.
            val start = openSince.remove(pkg) ?: return
            openClasses.remove(pkg)
            addUsage(from, to, perApp, zone, hourly, pkg, start, end)
            lastClose[pkg] = end
        }

        for (e in events.sortedBy { it.ts }) {
            // The list is sorted, so the first event at or after to ends the walk and nothing
            // later is counted.
            if (e.ts >= to) break
            // Any event inside the window, even a screen event or one from an ignored package,
            // marks the period as having data.
            if (e.ts >= from) happened = true
            when (e.type) {
                EvType.RESUMED -> {
                    if (e.pkg in ignore) continue
                    // Marked even for pre-window resumes, so a later PAUSED of that package takes
                    // the normal close path instead of the boundary branch.
                    seenInPeriod.add(e.pkg)
                    val classes = openClasses.getOrPut(e.pkg) { HashSet() }
                    if (e.pkg !in openSince) {
                        openSince[e.pkg] = e.ts
                        // With no earlier close, the sentinel Long.MIN_VALUE / 2 makes the gap
                        // huge without overflowing, so a first open inside the window always
                        // counts. Example: a close at 100 000 and a resume at 120 000 give a gap
                        // of 20 000, which is not a launch.
                        val prevClose = lastClose[e.pkg] ?: Long.MIN_VALUE / 2
                        val gap = e.ts - prevClose
                        // U+1F4F1: abertura real (> 30 s desde o fechamento anterior), dentro do período.
                        if (e.ts >= from && gap > JOIN_GAP_MS) {
                            launches[e.pkg] = (launches[e.pkg] ?: 0) + 1
                        }
                    }
                    classes.add(e.cls)
                }
                EvType.PAUSED, EvType.STOPPED -> {
                    if (e.pkg in ignore) continue
                    // Reached when a pause is the package's first event in the list; usage is
                    // credited from from up to this event, and pauses at or before from add
                    // nothing.
                    if (e.pkg !in seenInPeriod) {
                        // Classe que já estava aberta antes da borda: o tempo antes de from
                        // foi cortado pelo clamp; não inventa sessão nem corrompe lastClose.
                        seenInPeriod.add(e.pkg)
                        if (e.ts > from) addUsage(from, to, perApp, zone, hourly, e.pkg, from, e.ts)
                        lastClose[e.pkg] = e.ts
                        continue
                    }
                    // No class set means a screen or device event already closed the session, so
                    // this pause is ignored.
                    val classes = openClasses[e.pkg] ?: continue
                    classes.remove(e.cls)
                    // With two classes resumed, the first PAUSED only shrinks the set; the session
                    // ends at the second.
                    if (classes.isEmpty()) close(e.pkg, e.ts)
                }
                EvType.KEYGUARD_HIDDEN -> if (e.ts >= from) unlocks++
                EvType.SCREEN_NON_INTERACTIVE, EvType.KEYGUARD_SHOWN,
                EvType.DEVICE_SHUTDOWN, EvType.DEVICE_STARTUP -> {
                    // The keys are copied because close removes entries from openSince while the
                    // loop runs.
                    for (pkg in openSince.keys.toList()) close(pkg, e.ts)
                }
                // Demais eventos (ex.: SCREEN_INTERACTIVE) são ignorados.
                else -> Unit
            }
        }

        // Tudo que restou aberto fecha no fim do período.
        for (pkg in openSince.keys.toList()) close(pkg, to)

        return UsageSummary(from, to, perApp, hourly, launches, unlocks, happened)
    }

    /**
     * Clamps the session to [from, to) and drops it when nothing is left, so sessions that start
     * in the pre-window count only their in-window part.
     */
    private fun addUsage(
        from: Long,
        to: Long,
        perApp: MutableMap<String, Long>,
        zone: ZoneId,
        hourly: LongArray,
        pkg: String,
        start: Long,
        end: Long,
    ) {
        val s = max(start, from)
        val e = min(end, to)
        if (e <= s) return
        perApp[pkg] = (perApp[pkg] ?: 0L) + (e - s)
        spread(s, e, zone, hourly)
    }

    /**
     * Cuts the span at each local hour boundary and adds every slice to its hour's bucket.
     * Example: 09:50 to 10:20 adds 10 minutes to hourly[9] and 20 minutes to hourly[10].
     */
    private fun spread(s: Long, e: Long, zone: ZoneId, hourly: LongArray) {
        var cursor = s
        while (cursor < e) {
            val zdt = Instant.ofEpochMilli(cursor).atZone(zone)
            val hourEnd = zdt.truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant().toEpochMilli()
            val sliceEnd = min(hourEnd, e)
            hourly[zdt.hour] += sliceEnd - cursor
            cursor = sliceEnd
        }
    }
}
