/*
 * Shows a full-screen ringing alarm for one task and passes the user's choice back to CallAlarm.
 * An Intent built by intent() carries the task id, title and start time. Both onCreate and
 * onNewIntent hand that Intent to show(), which does one of three things: answers at once for
 * ACTION_ANSWER, closes if CallAlarm no longer reports the task ringing, or draws Ringing. Every
 * later callback acts on the taskId field, so each new Intent changes which task they act on.
 * LiveClock calls onTick every 200 ms, and onTick closes the screen or records a missed call after
 * one minute.
 */
package com.tornerex.task

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Snooze
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Snooze
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.ui.Drift
import com.tornerex.task.ui.DriftTheme
import com.tornerex.task.ui.LightPalette
import com.tornerex.task.ui.Mood
import com.tornerex.task.ui.Sprig
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Tela de chamada recebida para o alarme de uma tarefa: aparece por cima
 * da tela bloqueada e acende a tela enquanto o alarme estiver tocando.
 */
class IncomingCallActivity : ComponentActivity() {
    /**
     * Set from the id extra on every show() call and passed to every CallAlarm call below; it
     * stays 0 when the extra is absent.
     */
    private var taskId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked/setTurnScreenOn só existem a partir da API 27;
        // antes disso restam as flags da janela, hoje depreciadas.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Draws behind the system bars; Ringing pads its column by the safe-drawing insets so the
        // buttons are not covered.
        enableEdgeToEdge()
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent)
    }

    /**
     * The answer action skips both the ringing check and the UI, so answering from outside this
     * screen still reaches CallAlarm.answer with this Intent's id.
     */
    private fun show(i: Intent) {
        taskId = i.getLongExtra(EXTRA_ID, 0L)
        if (i.action == ACTION_ANSWER) {
            answer()
            return
        }
        // Alarme já resolvido: não há chamada para mostrar.
        if (!CallAlarm.isRinging(this, taskId)) {
            finish()
            return
        }

        val title = i.getStringExtra(EXTRA_TITLE).orEmpty()
        // A missing start time falls back to now, so the clock starts at 00:00 and the one-minute
        // give-up window counts from when the screen opens.
        val at = i.getLongExtra(EXTRA_AT, System.currentTimeMillis())
        val prefs = Prefs(this)

        // When reached from onNewIntent this replaces the whole tree, so the title, start time and
        // callbacks always match the latest Intent.
        setContent {
            DriftTheme(prefs.themeMode) {
                val mascot = prefs.mascot
                Ringing(
                    title = title,
                    at = at,
                    mascot = mascot,
                    // Fecha a tela quando o alarme parou em outro lugar, ou marca
                    // a chamada como perdida depois de tocar tempo demais.
                    onTick = {
                        if (!CallAlarm.isRinging(this, taskId)) {
                            finish()
                        } else if (System.currentTimeMillis() - at >= GIVE_UP_AFTER_MS) {
                            // Example: at = 1_000 and now = 61_000 gives 60_000, which equals
                            // GIVE_UP_AFTER_MS, so the call is reported missed; ticks come every
                            // 200 ms, so this fires about that late at most.
                            CallAlarm.missed(this, taskId)
                            finish()
                        }
                    },
                    onAnswer = ::answer,
                    onSnooze = {
                        CallAlarm.snooze(this, taskId)
                        finish()
                    },
                    onStop = {
                        CallAlarm.stop(this, taskId)
                        finish()
                    },
                )
            }
        }
    }

    /**
     * Atender registra a chamada e abre o app na aba Focus; com a tela
     * bloqueada, pede antes para destravá-la.
     */
    fun answer() {
        // The answer is recorded before the keyguard check, so it stands even if the user then
        // cancels unlocking and the screen simply closes.
        CallAlarm.answer(this, taskId)
        // Opens MainActivity on its Focus tab and then finishes this screen. With CLEAR_TOP, an
        // instance already in the task is reused and the activities above it are closed.
        val open = {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("tab", "Focus")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    ),
            )
            finish()
        }
        val keyguard = getSystemService(KeyguardManager::class.java)
        if (!keyguard.isKeyguardLocked) {
            open()
            return
        }
        // On a locked device MainActivity opens only after a successful unlock; a cancel or an
        // error just closes this screen.
        keyguard.requestDismissKeyguard(
            this,
            object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = open()
                override fun onDismissCancelled() = finish()
                override fun onDismissError() = finish()
            },
        )
    }

    companion object {
        const val ACTION_ANSWER = "com.tornerex.task.CALL_ANSWER"
        private const val EXTRA_ID = "id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_AT = "at"

        /**
         * Builds the launch Intent for a task ringing since at. NEW_TASK allows starting from a
         * non-Activity context, and NO_USER_ACTION keeps the paused foreground activity from
         * getting onUserLeaveHint.
         */
        fun intent(context: Context, t: Task, at: Long): Intent =
            Intent(context, IncomingCallActivity::class.java)
                .putExtra(EXTRA_ID, t.id)
                .putExtra(EXTRA_TITLE, t.title)
                .putExtra(EXTRA_AT, at)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION,
                )
    }
}

/** Tela da chamada: título da tarefa, tempo tocando e as ações. */
@Composable
fun Ringing(
    title: String,
    at: Long,
    mascot: Boolean,
    onTick: () -> Unit,
    onAnswer: () -> Unit,
    onSnooze: () -> Unit,
    onStop: () -> Unit,
) {
    // Fills the whole window with the background colour, because edge-to-edge drawing leaves the
    // area behind the system bars to the app.
    Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mascot(mascot, size = 120.dp)
        Spacer(Modifier.height(24.dp))
        Text(strings.whatsInTheWay, style = MaterialTheme.typography.headlineMedium)
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
        )
        // This clock also drives onTick, so auto-close and the missed-call check run only while it
        // stays composed.
        LiveClock(at, onTick)
        Button(onClick = onAnswer, modifier = Modifier.fillMaxWidth().padding(top = 32.dp)) {
            Icon(Icons.Rounded.Check, null)
            Spacer(Modifier.width(8.dp))
            Text(strings.answer)
        }
        OutlinedButton(
            onClick = onSnooze,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            Icon(Icons.Rounded.Snooze, null)
            Spacer(Modifier.width(8.dp))
            Text(strings.remindInFiveMin)
        }
        TextButton(onClick = onStop) {
            Icon(Icons.Rounded.NotificationsOff, null)
            Spacer(Modifier.width(8.dp))
            Text(strings.stop)
        }
    }
    }
}

/** The mascot above the call, when it is switched on. */
@Composable
private fun Mascot(show: Boolean, size: Dp) {
    if (show) Sprig(Mood.CURIOUS, size = size, description = "Sprig, ready to start")
}

/** Texts of the call screen; the snooze lasts [RingRules.SNOOZE_MS]. */
private object strings {
    const val whatsInTheWay = "What's in the way?"
    const val answer = "Answer"
    const val remindInFiveMin = "Remind me in 5 min"
    const val stop = "Stop"
}

/** Tempo tocando sem resposta até a chamada contar como perdida. */
private const val GIVE_UP_AFTER_MS = 60_000L

/** Mostra há quanto tempo a chamada está tocando e avisa a cada atualização. */
@Composable
private fun LiveClock(at: Long, onTick: () -> Unit) {
    // Seeded with the current elapsed time so the first frame is right before the first 200 ms
    // delay ends.
    var ms by remember { mutableLongStateOf(System.currentTimeMillis() - at) }
    // Keyed on at, so a new start time cancels the loop and starts a fresh one; otherwise it runs
    // until the composable leaves composition.
    LaunchedEffect(at) {
        while (true) {
            // Atualiza a cada 200 ms para o segundo mudar sem atraso visível.
            delay(200)
            ms = System.currentTimeMillis() - at
            onTick()
        }
    }
    Text(Logic.clock(ms), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.headlineMedium)
}

/*
 * Draws the full-screen ringing screen for a to-do and turns each tap into a callback, while
 * keeping no state of its own. Ringing lays out a header with the start time, an optional mascot,
 * the title and a row of three RoundAction buttons, and each button only forwards its tap to the
 * callback it was given. What answering, snoozing, declining and each tick actually do is up to
 * the caller. The tick loop is keyed on since, so it is tied to both that value and the screen's
 * lifetime.
 */
/**
 * Full-screen incoming-call UI: the to-do title, the time the ring started and
 * Decline / Snooze / Answer buttons.
 */
@Composable
private fun RingingRound(
    title: String,
    since: Long,
    mascot: Boolean,
    onTick: () -> Unit,
    onAnswer: () -> Unit,
    onSnooze: () -> Unit,
    onDecline: () -> Unit,
) {
    // Calls onTick once a second while this screen is shown.
    LaunchedEffect(since) {
        // The loop has no exit of its own. It stops only when the effect's coroutine is cancelled,
        // either when Ringing leaves composition or when since changes, which also restarts it.
        // onTick runs before the first delay, so the first call comes at once rather than after a
        // second.
        while (true) {
            onTick()
            delay(1000)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Drift.bg)
            .systemBarsPadding()
            .padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Tornerex Task", color = Drift.muted, fontSize = 15.sp)
        // since is read as epoch milliseconds and shown once in the locale's short time style,
        // such as 9:05 AM. Ticks do not change this text unless since itself changes.
        Text(
            text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(since)),
            color = Drift.muted,
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        // This spacer and the one below the title share the leftover height equally, which keeps
        // the mascot and title block centred between the header and the buttons.
        Spacer(Modifier.weight(1f))
        // When mascot is false, no space is kept for Sprig, and the text below keeps only its own
        // top padding.
        if (mascot) Sprig(Mood.CURIOUS, size = 112.dp, description = "Sprig, ready to start")
        Text(
            text = "Time to start",
            color = Drift.teal,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Heading semantics let screen readers jump straight to the title. A long title is cut off
        // after four lines.
        Text(
            text = title,
            color = Drift.text,
            fontSize = 32.sp,
            fontWeight = FontWeight(650),
            textAlign = TextAlign.Center,
            maxLines = 4,
            modifier = Modifier
                .padding(top = 8.dp)
                .semantics { heading() },
        )
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            RoundAction("Decline", Icons.Outlined.CallEnd, LightPalette.danger, onDecline)
            // The five minutes exist only in this label. The real snooze length depends on what
            // onSnooze does.
            RoundAction("Snooze 5 min", Icons.Outlined.Snooze, Drift.accentDeep, onSnooze)
            RoundAction("Answer", Icons.Outlined.Call, LightPalette.mint, onAnswer)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Answer starts a focus session for this to-do.",
            color = Drift.faint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

/**
 * Draws a coloured circle with an icon and puts the label below it, and the whole column is one
 * click target. The icon has no content description and the label is passed as onClickLabel, so
 * the button's visible text is what gets announced.
 */
@Composable
private fun RoundAction(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(34.dp))
        }
        Text(label, color = Drift.text, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
