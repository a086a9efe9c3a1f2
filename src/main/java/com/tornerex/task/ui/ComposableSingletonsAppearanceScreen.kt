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
    val `lambda-1`: @Composable () -> Unit = {
        Text("Make it yours")
    }

    val `lambda-2`: @Composable (LazyItemScope.() -> Unit) = {
        GroupTitle("Accent")
    }

    val `lambda-3`: @Composable (LazyItemScope.() -> Unit) = {
        GroupTitle("Background")
    }

    val `lambda-4`: @Composable (LazyItemScope.() -> Unit) = {
        Footnote("Your photo stays on this phone; it isn't uploaded. Tap it again to choose another.")
    }

    val `lambda-5`: @Composable (LazyItemScope.() -> Unit) = {
        GroupTitle("Mode")
    }

    // Empty content slot
    val `lambda-per-theme`: @Composable (() -> Unit) = {
    }
}

// The appearance screen names these pieces; each one draws its lambda above.
@Composable internal fun AccentTitlePlaceholderTitle() = ComposableSingletonsAppearanceScreen.`lambda-1`()
@Composable internal fun LazyItemScope.AccentTitle() = ComposableSingletonsAppearanceScreen.`lambda-2`(this)
@Composable internal fun LazyItemScope.BackgroundTitle() = ComposableSingletonsAppearanceScreen.`lambda-3`(this)
@Composable internal fun LazyItemScope.BackgroundNote() = ComposableSingletonsAppearanceScreen.`lambda-4`(this)
@Composable internal fun LazyItemScope.ModeTitle() = ComposableSingletonsAppearanceScreen.`lambda-5`(this)
