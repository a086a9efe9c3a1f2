/*
 * Keeps the appearance screen's headline, section titles, footnote and an empty slot as composable
 * lambdas that are built once. The LazyItemScope receivers mean the titles and footnote can only
 * be invoked from a lazy list item.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared titles, footnotes and headline used by the appearance screen.
 */
internal object ComposableSingletonsAppearanceScreen {
    /**
     * Unlike the others, this takes no receiver, so it fits a plain composable slot.
     */
    val headline: @Composable () -> Unit = {
        Text("Make it yours")
    }

    val accentTitle: @Composable (LazyItemScope.() -> Unit) = {
        GroupTitle("Accent")
    }

    val backgroundTitle: @Composable (LazyItemScope.() -> Unit) = {
        GroupTitle("Background")
    }

    val backgroundNote: @Composable (LazyItemScope.() -> Unit) = {
        Footnote("Your photo stays on this phone; it isn't uploaded. Tap it again to choose another.")
    }

    val modeTitle: @Composable (LazyItemScope.() -> Unit) = {
        GroupTitle("Mode")
    }

    // Empty content slot
    val emptySlot: @Composable (() -> Unit) = {
    }
}

// The appearance screen names these pieces; each one draws its lambda above.
@Composable internal fun AppearanceHeadline() = ComposableSingletonsAppearanceScreen.headline()
@Composable internal fun LazyItemScope.AccentTitle() = ComposableSingletonsAppearanceScreen.accentTitle(this)
@Composable internal fun LazyItemScope.BackgroundTitle() = ComposableSingletonsAppearanceScreen.backgroundTitle(this)
@Composable internal fun LazyItemScope.BackgroundNote() = ComposableSingletonsAppearanceScreen.backgroundNote(this)
@Composable internal fun LazyItemScope.ModeTitle() = ComposableSingletonsAppearanceScreen.modeTitle(this)
