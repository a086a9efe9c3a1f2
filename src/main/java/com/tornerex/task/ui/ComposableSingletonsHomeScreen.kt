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
  internal val `lambda$_209394290`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = "Assistant", tint = Drift.teal)
  }

  internal val `lambda$1617711941`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Palette, contentDescription = "Look and background", tint = Drift.teal)
  }

  internal val `lambda$_2029027898`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Settings, contentDescription = "Settings", tint = Drift.teal)
  }

  /**
   * Passing filled = false changes how Badge draws this icon. Calls that omit the argument, such
   * as the Add badges below, get Badge's default instead.
   */
  internal val `lambda$2056945701`: @Composable () -> Unit = {
    Badge(Icons.Outlined.Timer, badgeTeal, filled = false)
  }

  /**
   * The LazyItemScope receiver lets this lambda be passed directly as the content of a lazy list
   * item, so each section header takes up one row of its own.
   */
  internal val `lambda$216608475`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Projects")
  }

  internal val `lambda$1295643524`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Shared")
  }

  internal val `lambda$1541277039`: @Composable () -> Unit = {
    Badge(Icons.Outlined.Add, Drift.gray)
  }

  internal val `lambda$_1496940260`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Filters")
  }

  internal val `lambda$_1037515157`: @Composable () -> Unit = {
    Badge(Icons.Outlined.Search, Color(0xFF0EA5A4))
  }

  internal val `lambda$_34450333`: @Composable () -> Unit = {
    Badge(Icons.Outlined.Add, Drift.gray)
  }

  internal val `lambda$1664202970`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Study")
  }

  internal val `lambda$530378904`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Focus Tools")
  }

  internal val `lambda$1992868831`: @Composable () -> Unit = {
    Badge(Icons.Outlined.Timer, badgeTeal, filled = false)
  }

  internal val `lambda$1703883798`: @Composable () -> Unit = {
    Badge(Icons.Outlined.History, Color(0xFFF97316), filled = false)
  }

  internal val `lambda$_1008731433`: @Composable () -> Unit = {
    Badge(Icons.Outlined.SelfImprovement, Drift.green, filled = false)
  }

  internal val `lambda$573620632`: @Composable () -> Unit = {
    Badge(Icons.Outlined.BarChart, Drift.indigo, filled = false)
  }

  internal val `lambda$_2138994599`: @Composable () -> Unit = {
    Badge(Icons.Outlined.Block, Drift.red, filled = false)
  }

  /**
   * AnimatedContent calls this with its current target state as the Int, and calls it again each
   * time that state changes. For example, a target of 5 renders "5" in the headlineMedium style.
   */
  internal val `lambda$_1595537022`: @Composable AnimatedContentScope.(Int) -> Unit = {
    Text(text = it.toString(), color = Drift.text, style = MaterialTheme.typography.headlineMedium)
  }
}

// The home screen names these pieces; each one draws its lambda above.
@Composable internal fun AssistantIcon() = ComposableSingletonsHomeScreen.`lambda$_209394290`()
@Composable internal fun AppearanceIcon() = ComposableSingletonsHomeScreen.`lambda$1617711941`()
@Composable internal fun SettingsIcon() = ComposableSingletonsHomeScreen.`lambda$_2029027898`()
@Composable internal fun FocusingIcon() = ComposableSingletonsHomeScreen.`lambda$2056945701`()
@Composable internal fun LazyItemScope.ProjectsTitle() = ComposableSingletonsHomeScreen.`lambda$216608475`(this)
@Composable internal fun LazyItemScope.SharedTitle() = ComposableSingletonsHomeScreen.`lambda$1295643524`(this)
@Composable internal fun AddListIcon() = ComposableSingletonsHomeScreen.`lambda$1541277039`()
@Composable internal fun LazyItemScope.FiltersTitle() = ComposableSingletonsHomeScreen.`lambda$_1496940260`(this)
@Composable internal fun FilterIcon() = ComposableSingletonsHomeScreen.`lambda$_1037515157`()
@Composable internal fun AddFilterIcon() = ComposableSingletonsHomeScreen.`lambda$_34450333`()
@Composable internal fun LazyItemScope.StudyTitle() = ComposableSingletonsHomeScreen.`lambda$1664202970`(this)
@Composable internal fun LazyItemScope.ToolsTitle() = ComposableSingletonsHomeScreen.`lambda$530378904`(this)
@Composable internal fun FocusTimerIcon() = ComposableSingletonsHomeScreen.`lambda$1992868831`()
@Composable internal fun WorklogIcon() = ComposableSingletonsHomeScreen.`lambda$1703883798`()
@Composable internal fun HabitsIcon() = ComposableSingletonsHomeScreen.`lambda$_1008731433`()
@Composable internal fun ScreenTimeIcon() = ComposableSingletonsHomeScreen.`lambda$573620632`()
@Composable internal fun AppBlockingIcon() = ComposableSingletonsHomeScreen.`lambda$_2138994599`()
@Composable internal fun AnimatedContentScope.TileCount(n: Int) = ComposableSingletonsHomeScreen.`lambda$_1595537022`(this, n)
