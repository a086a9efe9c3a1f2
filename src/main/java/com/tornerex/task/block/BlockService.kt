/*
 * Watches which app is in front and, when the rules say it may not stay, sends the device Home and
 * then opens the block board for that app. Window-state events and a five-second tick both feed
 * the foreground package into check(). That method skips reserved and excluded packages, asks
 * BlockRules for a decision and ignores quick repeats for the same package. The companion's
 * instance field marks the live service. The tick, the event handler and the delayed board launch
 * all stop acting once it no longer points at this object.
 */
package com.tornerex.task.block

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.tornerex.task.Prefs
import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusEngine
import com.tornerex.task.focus.FocusState
import com.tornerex.task.usage.UsageRepo
import java.time.LocalDate
import java.time.ZoneId

/**
 * The foreground watcher. It listens for window changes through the accessibility APIs,
 * decides, and if the app has no business being open it presses Home and shows
 * [BlockedActivity] over it.
 */
class BlockService : AccessibilityService() {

    /**
     * Both are assigned before instance is set, and check() is only reached once instance points
     * here, so neither is read uninitialised.
     */
    private lateinit var prefs: Prefs
    private lateinit var usage: UsageRepo

    //pacotes que não são apps de usuário, então jamais serão bloqueados
    private var excluded: Set<String> = emptySet()
    //janela de tempo em que já mandamos fechar este pacote; reenviar dentro dela cria loop
    private var lastPkg: String = ""
    /**
     * With lastPkg empty and lastAt at -1, the very first block for any package is never held back
     * by the repeat window.
     */
    private var lastAt = -1L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last package reported in front. It is cleared after a successful Home so the next tick does
     * not block the package that was just left.
     */
    private var foreground = ""

    override fun onServiceConnected() {
        prefs = Prefs(this)
        //safety net: never track without informed consent
        if (!prefs.blockingConsent) { disableSelf(); return }
        usage = UsageRepo(this)
        FocusController.init(this)
        // instance is published last, so events arriving before this point are dropped by the
        // check in onAccessibilityEvent.
        instance = this

        //o catálogo é carregado fora da thread principal; se falhar, nada fica excluído
        val svc = this
        // The worker only computes the set and posts it back, so excluded is written on the main
        // looper that check() runs on.
        Thread({
            val excluded = runCatching { AppCatalog.excluded(svc) }.getOrDefault(emptySet())
            svc.handler.post { svc.excluded = excluded }
        }, "block-catalog").start()

        //a slow tick re-checks the foreground app between events
        handler.post(tick)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // A service that has been stopped, or was never published, ignores events.
        if (instance != this || event == null) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // An event without a package name leaves foreground unchanged and triggers no check.
        foreground = event.packageName?.toString() ?: return
        check()
    }

    private val tick = object : Runnable {
        override fun run() {
            // After stop() clears instance, the runnable returns without rescheduling, which ends
            // the loop.
            if (instance !== this@BlockService) return
            check()
            handler.postDelayed(this, 5_000)
        }
    }

    private fun check() {
        val pkg = foreground
        if (pkg.isEmpty() || AppCatalog.reserved(pkg, packageName)) return
        if (pkg in excluded) return
        //consent is re-checked live so revoking it stops enforcement immediately
        if (!prefs.blockingConsent) { disableSelf(); return }

        val rules = prefs.block
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        val state = FocusController.state.value
        // The epoch day uses the same zone handed to BlockRules, so usage totals and rule times
        // agree on what today is.
        val day = LocalDate.now(zone).toEpochDay()
        //usage access is optional; without it budgets quietly never count anything
        val canMeasure = !prefs.trackingPaused && usage.hasAccess()

        // A null decision means the app may stay. The lambda supplies today's usage for a package,
        // or 0 when it cannot be measured.
        val decision = BlockRules.decide(
            c = rules,
            pkg = pkg,
            nowWall = now,
            zone = zone,
            focusActive = FocusController.active,
            focusEndsAt = state?.let { FocusEngine.endsAtWall(it, FocusController.clock()) },
        ) { p -> if (canMeasure) usage.todayMs(p, day, paused = false) else 0L }
            ?: return

        // elapsedRealtime is unaffected by wall-clock changes. For example, with lastAt at 10_000
        // the same package at 11_200 is skipped (1_200 < 1_500), while at 11_600 it is acted on
        // again.
        val nowMs = SystemClock.elapsedRealtime()
        //o pacote ainda pode estar em primeiro plano se a ação anterior falhou; agir de novo
        //a cada tick seria fechar a mesma coisa em loop
        if (pkg == lastPkg && nowMs - lastAt < 1_500) return
        lastPkg = pkg
        lastAt = nowMs

        //se o sistema recusar, o problema fica registrado em vez de fingir que fechou
        if (!performGlobalAction(GLOBAL_ACTION_HOME)) {
            // foreground is left as it was, so the next tick retries once the repeat window has
            // passed.
            issue = "Android refused to leave " + usage.label(pkg) +
                ". Blocking may not work on this device."
            return
        }
        foreground = ""

        prefs.logBlock(day, overridden = false)

        //the board is shown once Home has settled
        val intent = Intent(this, BlockedActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )
            .putExtra(BlockedActivity.EXTRA_PKG, pkg)
            .putExtra(BlockedActivity.EXTRA_REASON, decision.reason.name)
            .putExtra(BlockedActivity.EXTRA_TITLE, decision.title)
            .putExtra(BlockedActivity.EXTRA_UNTIL, decision.untilWall ?: 0L)
        // CLEAR_TASK replaces any board already on screen. The instance check means a service
        // stopped during the 450 ms delay launches nothing.
        handler.postDelayed({ if (instance === this) startActivity(intent) }, 450)
    }

    private fun stop() {
        handler.removeCallbacks(tick)
        // Clearing only when it still points here keeps a newer connected instance from being
        // wiped.
        if (instance === this) instance = null
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean { stop(); return super.onUnbind(intent) }

    override fun onDestroy() { stop(); super.onDestroy() }

    companion object {
        /**
         * Marked volatile so callers of connected() on other threads see the latest value.
         */
        @Volatile private var instance: BlockService? = null

        /** Why Re:Focus is not protecting the device right now, or null when it is. */
        @Volatile var issue: String? = null

        /** Actually running right now, in this process, and enabled in settings. */
        fun connected(context: Context): Boolean =
            instance != null && enabledInSettings(context)

        /** Listed among the user's enabled accessibility services. */
        fun enabledInSettings(context: Context): Boolean {
            val me = ComponentName(context, BlockService::class.java)
            val raw = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // The setting is a colon-separated list of flattened component names. Each entry is
            // parsed and compared with this service's component.
            return raw.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        /**
         * NEW_TASK lets this be started from a non-activity context.
         */
        fun settingsIntent(): Intent =
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
