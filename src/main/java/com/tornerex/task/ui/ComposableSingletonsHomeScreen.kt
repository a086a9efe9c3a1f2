/*
 * Holds fixed composable lambdas for the home screen. Some draw icons tinted teal with spoken
 * labels. Others call Badge with an outlined icon and a color, or GroupTitle with a section name
 * inside a lazy list item. One renders a number inside animated content. Each lambda is a val on a
 * singleton object, so every use reads the same instance instead of building a new lambda. No
 * state is shared between them.
 */
package com.tornerex.task.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable pieces used by the home screen.
internal object ComposableSingletonsHomeScreen {
  /**
   * The content description is the label that accessibility services announce. The explicit tint
   * replaces the ambient content color the icon would otherwise take.
   */
  internal val assistantIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = "Assistant", tint = Drift.teal)
  }

  internal val appearanceIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Palette, contentDescription = "Look and background", tint = Drift.teal)
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Settings, contentDescription = "Settings", tint = Drift.teal)
  }

  /**
   * Passing filled = false changes how Badge draws this icon. Calls that omit the argument, such
   * as the Add badges below, get Badge's default instead.
   */
  internal val focusingIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.Timer, badgeTeal, filled = false)
  }

  /**
   * The LazyItemScope receiver lets this lambda be passed directly as the content of a lazy list
   * item, so each section header takes up one row of its own.
   */
  internal val projectsTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Projects")
  }

  internal val sharedTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Shared")
  }

  internal val addListIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.Add, Drift.gray)
  }

  internal val filtersTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Filters")
  }

  internal val filterIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.Search, Color(0xFF0EA5A4))
  }

  internal val addFilterIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.Add, Drift.gray)
  }

  internal val studyTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Study")
  }

  internal val toolsTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Focus Tools")
  }

  internal val focusTimerIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.Timer, badgeTeal, filled = false)
  }

  internal val worklogIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.History, Color(0xFFF97316), filled = false)
  }

  internal val habitsIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.SelfImprovement, Drift.green, filled = false)
  }

  internal val screenTimeIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.BarChart, Drift.indigo, filled = false)
  }

  internal val appBlockingIcon: @Composable () -> Unit = {
    Badge(Icons.Outlined.Block, Drift.red, filled = false)
  }

  /**
   * AnimatedContent calls this with its current target state as the Int, and calls it again each
   * time that state changes. For example, a target of 5 renders "5" in the headlineMedium style.
   */
  internal val tileCount: @Composable AnimatedContentScope.(Int) -> Unit = {
    Text(text = it.toString(), color = Drift.text, style = MaterialTheme.typography.headlineMedium)
  }
}

// The home screen names these pieces; each one draws its lambda above.
@Composable internal fun AssistantIcon() = ComposableSingletonsHomeScreen.assistantIcon()
@Composable internal fun AppearanceIcon() = ComposableSingletonsHomeScreen.appearanceIcon()
@Composable internal fun SettingsIcon() = ComposableSingletonsHomeScreen.settingsIcon()
@Composable internal fun FocusingIcon() = ComposableSingletonsHomeScreen.focusingIcon()
@Composable internal fun LazyItemScope.ProjectsTitle() = ComposableSingletonsHomeScreen.projectsTitle(this)
@Composable internal fun LazyItemScope.SharedTitle() = ComposableSingletonsHomeScreen.sharedTitle(this)
@Composable internal fun AddListIcon() = ComposableSingletonsHomeScreen.addListIcon()
@Composable internal fun LazyItemScope.FiltersTitle() = ComposableSingletonsHomeScreen.filtersTitle(this)
@Composable internal fun FilterIcon() = ComposableSingletonsHomeScreen.filterIcon()
@Composable internal fun AddFilterIcon() = ComposableSingletonsHomeScreen.addFilterIcon()
@Composable internal fun LazyItemScope.StudyTitle() = ComposableSingletonsHomeScreen.studyTitle(this)
@Composable internal fun LazyItemScope.ToolsTitle() = ComposableSingletonsHomeScreen.toolsTitle(this)
@Composable internal fun FocusTimerIcon() = ComposableSingletonsHomeScreen.focusTimerIcon()
@Composable internal fun WorklogIcon() = ComposableSingletonsHomeScreen.worklogIcon()
@Composable internal fun HabitsIcon() = ComposableSingletonsHomeScreen.habitsIcon()
@Composable internal fun ScreenTimeIcon() = ComposableSingletonsHomeScreen.screenTimeIcon()
@Composable internal fun AppBlockingIcon() = ComposableSingletonsHomeScreen.appBlockingIcon()
@Composable internal fun AnimatedContentScope.TileCount(n: Int) = ComposableSingletonsHomeScreen.tileCount(this, n)
