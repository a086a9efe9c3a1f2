/*
 * Checks the Today home-screen widget under Robolectric. Tasks saved through Store fill its views,
 * and its click targets open the main screen and start the focus timer service. Only today's tasks
 * count, so the one three days ahead is left out.
 */
package com.tornerex.task.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.tornerex.task.R
import com.tornerex.task.Store
import com.tornerex.task.Task
import com.tornerex.task.focus.FocusService
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayWidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun theWidgetShowsTodaysCountAndTitles() {
        val today = LocalDate.now().toEpochDay()
        Store(app).saveTasks(listOf(Task(1, "Buy milk", day = today), Task(2, "Call mum", day = today), Task(3, "Later", day = today + 3)))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The AppWidgetManager shadow creates the widget from its layout and returns the inflated
        // view to inspect.
        val view = widgets.getViewFor(widgets.createWidget(TodayWidget::class.java, R.layout.widget_today))

        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("Today · 2", text(R.id.w_title))
        // Compared as sets, so the order of the two rows is not tested.
        assertEquals(setOf("○  Buy milk", "○  Call mum"), setOf(text(R.id.w_task1), text(R.id.w_task2)))
        assertEquals("Start focus", text(R.id.w_focus))

        // Tapping the widget opens Today; tapping Start focus starts the timer service.
        view.performClick()
        // The started activity carries a "tab" extra that names the tab to open.
        assertEquals("Today", shadowOf(app).nextStartedActivity.getStringExtra("tab"))
        view.findViewById<TextView>(R.id.w_focus).performClick()
        assertEquals(FocusService.ACTION_START, shadowOf(app).nextStartedService.action)
    }
}
