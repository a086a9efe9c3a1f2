/*
 * Renders the home-screen widget from the stored task list and the shared FocusController state.
 * Both the system's onUpdate and the app's update() go through render. render fills up to three
 * task rows, a title with the task count, either a countdown chronometer or a status label, and
 * two tap targets. It then pushes a single RemoteViews to every placed widget id.
 */
package com.tornerex.task.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.tornerex.task.MainActivity
import com.tornerex.task.R
import com.tornerex.task.Store
import com.tornerex.task.TaskList
import com.tornerex.task.Tasks
import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusEngine
import com.tornerex.task.focus.FocusService
import com.tornerex.task.focus.Phase
import java.time.LocalDate

// Home-screen glanceability: the top of Today + the live focus timer, with taps
// into the app.
class TodayWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = render(context, manager, ids)

    companion object {
        fun update(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, TodayWidget::class.java))
            // Skips all work when no widget of this type is placed.
            if (ids.isNotEmpty()) render(context, manager, ids)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // Must run before FocusController.state and clock are read below.
            FocusController.init(context)
            val today = Tasks.inList(Store(context).tasks(), TaskList.TODAY, LocalDate.now().toEpochDay())
            val views = RemoteViews(context.packageName, R.layout.widget_today)

            // Rows beyond the list length are hidden, so with two tasks the third row is GONE.
            listOf(R.id.w_task1, R.id.w_task2, R.id.w_task3).forEachIndexed { i, id ->
                val t = today.getOrNull(i)
                views.setViewVisibility(id, if (t == null) View.GONE else View.VISIBLE)
                if (t != null) views.setTextViewText(id, "○  ${t.title}")
            }
            // Shows the full list size rather than the rows shown, so five tasks read "Today · 5"
            // with only three visible.
            views.setTextViewText(R.id.w_title, if (today.isEmpty()) "Today · clear" else "Today · ${today.size}")

            val s = FocusController.state.value
            val now = FocusController.clock()
            // The timer appears only for a running session with a positive planned length.
            // Otherwise the label reads "Paused" if a session exists, or "Start focus" if none
            // does.
            if (s != null && s.running && s.plannedMs > 0) {
                views.setViewVisibility(R.id.w_timer, View.VISIBLE)
                // The base is now plus the remaining milliseconds, so 90,000 ms remaining shows
                // 1:30 and ticks down on the launcher without further widget updates.
                views.setChronometer(
                    R.id.w_timer,
                    SystemClock.elapsedRealtime() + FocusEngine.remaining(s, now),
                    null, true
                )
                views.setChronometerCountDown(R.id.w_timer, true)
                views.setTextViewText(R.id.w_focus, if (s.phase == Phase.FOCUS) "Focusing" else "Break")
            } else {
                views.setViewVisibility(R.id.w_timer, View.GONE)
                views.setTextViewText(R.id.w_focus, if (s != null) "Paused" else "Start focus")
            }

            // Request codes 1, 2 and 3 keep the three PendingIntents distinct. Without them,
            // FLAG_UPDATE_CURRENT would let one MainActivity intent overwrite the other's "tab"
            // extra.
            val open = PendingIntent.getActivity(
                context, 1, Intent(context, MainActivity::class.java).putExtra("tab", "Today"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // With no session, a tap starts FocusService directly with the START action. With a
            // session, it opens the Focus tab.
            val focusTap = if (s == null) PendingIntent.getService(
                context, 2, Intent(context, FocusService::class.java).setAction(FocusService.ACTION_START),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ) else PendingIntent.getActivity(
                context, 3, Intent(context, MainActivity::class.java).putExtra("tab", "Focus"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.w_root, open)
            views.setOnClickPendingIntent(R.id.w_focus, focusTap)
            manager.updateAppWidget(ids, views)
        }
    }
}
