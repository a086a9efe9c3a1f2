/*
 * Decides which installed apps may be offered for restriction. excluded gathers the fixed reserved
 * set, this app, every package answering home, dial, alarm or settings intents, the default dialer
 * and SMS apps, keyboards and accessibility services. load lists launcher activities, drops
 * excluded packages and repeats, and sorts by visible label. reserved is a lighter check against
 * only the fixed set and the own package.
 */
package com.tornerex.task.block

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import java.text.Collator

/**
 * Lista de apps para las restricciones, y los paquetes del sistema que quedan
 * fuera del bloqueo.
 */
object AppCatalog {
    // Paquetes del sistema que nunca se restringen.
    private val RESERVED = setOf(
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.phone", "com.android.server.telecom", // llamadas
        "com.android.permissioncontroller",
        "com.android.packageinstaller", // instalación
        "com.google.android.permissioncontroller", "com.google.android.packageinstaller",
        "com.android.emergency",
        "com.google.android.dialer",
    )

    /** ¿La app no es restringible? Un paquete nulo, el propio o uno reservado. */
    fun reserved(pkg: String?, own: String): Boolean = pkg == null || pkg == own || pkg in RESERVED

    /**
     * Rebuilt from the package manager on every call, so it follows apps installed or defaults
     * changed since; a package answering several intents is stored once.
     */
    fun excluded(context: Context): Set<String> {
        val pm = context.packageManager
        // A fresh HashSet, so the later += calls never touch RESERVED.
        val out = HashSet(RESERVED + context.packageName)

        // Inicio, marcador, alarma y ajustes: se excluyen todas las apps que los atienden.
        listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            Intent(Intent.ACTION_DIAL),
            Intent(AlarmClock.ACTION_SET_ALARM),
            Intent(Settings.ACTION_SETTINGS),
        ).forEach { i ->
            pm.queryIntentActivities(i, 0).forEach { out += it.activityInfo.packageName }
        }
        // A missing service or default leaves the set as it is.
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage?.let { out += it }
        Telephony.Sms.getDefaultSmsPackage(context)?.let { out += it }

        // Teclados y servicios de accesibilidad instalados.
        context.getSystemService(InputMethodManager::class.java)?.inputMethodList
            ?.forEach { out += it.packageName }
        context.getSystemService(AccessibilityManager::class.java)
            ?.installedAccessibilityServiceList
            ?.forEach { out += it.resolveInfo.serviceInfo.packageName }
        return out
    }

    /** Apps con ícono en el cajón, ordenadas por nombre. Una entrada por paquete. */
    fun load(context: Context): List<AppEntry> {
        val pm = context.packageManager
        // Computed once per load, not once per activity.
        val excluded = excluded(context)
        val seen = HashSet<String>()
        // Locale-aware ordering, so accented names sort beside unaccented ones rather than by code
        // point.
        val collator = Collator.getInstance()
        return pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).mapNotNull { ri ->
            val pkg = ri.activityInfo.packageName
            // seen.add is false for a package already kept, so an app with two launcher activities
            // gives one entry, labelled from the first returned.
            if (pkg in excluded || !seen.add(pkg)) null
            else AppEntry(ri.loadLabel(pm).toString(), pkg)
        }.sortedWith { a, b -> collator.compare(a.name, b.name) }
    }
}
