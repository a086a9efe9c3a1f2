/*
 * Hosts the Compose UI, choosing transparent system bar styles from the view model's theme mode
 * and routing incoming intents. A launch or new intent can set the starting tab, report a calendar
 * consent return, or open StudyActivity. onResume refreshes the day and retries a calendar
 * connection left pending.
 */
package com.tornerex.task

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tornerex.task.ui.DriftApp
import com.tornerex.task.ui.DriftTheme

class MainActivity : ComponentActivity() {

    private val vm: DriftViewModel by viewModels()
    /**
     * Held as Compose state so a tab extra that arrives later through onNewIntent recomposes
     * DriftApp with the new start tab.
     */
    private var startTab by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the launch intent was already handled and is not
        // replayed.
        if (savedInstanceState == null) handle(intent)
        setContent {
            // No modo do sistema, as barras seguem o modo noturno do aparelho.
            val bar = when (vm.themeMode) {
                ThemeMode.DARK -> SystemBarStyle.dark(Color.TRANSPARENT)
                ThemeMode.SYSTEM ->
                    if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES
                    ) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    }
                ThemeMode.LIGHT -> SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            }
            // Runs after each successful composition, so the bar icon colors follow theme mode
            // changes.
            SideEffect {
                enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
            }
            DriftTheme(vm.themeMode, vm.accent, vm.wallpaper) {
                DriftApp(vm, startTab) { openStudy() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(i: Intent?) {
        // A missing extra leaves the previous tab as it was.
        i?.getStringExtra("tab")?.let { startTab = it }
        val data = i?.data ?: return
        if (data.scheme == "framiltontask" && data.host == "calendar") {
            vm.calendarConsentReturned()
        }
        if (data.scheme == "framiltonlearnflow" && data.host == "study" &&
            (data.encodedPath.isNullOrEmpty() || data.encodedPath == "/")
        ) {
            openStudy()
        }
    }

    private fun openStudy() {
        startActivity(Intent(this, StudyActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        vm.refreshDay()
        // Conecta a agenda se o consentimento ficou pendente.
        if (vm.calendarConnectPending) vm.loadCalendar()
    }
}
