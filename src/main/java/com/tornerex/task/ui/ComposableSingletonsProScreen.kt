/*
 * Holds four composable lambdas that are each created once and handed out through getter
 * functions, so every caller receives the same instance instead of building a new lambda. They are
 * an empty composable, a column of five Benefit entries describing paid features, a padded column
 * with one check-marked row for each entry of Free, and a "Restore purchases" label in Drift.teal.
 * proBenefits and freeFeatures run in ColumnScope and restorePurchasesText in RowScope, so each
 * can only be passed to a container that provides that scope. The lambdas share no mutable state:
 * they read only Drift colours, the theme's typography and Free.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holder class to hold singleton composable lambdas.
 */
object ComposableSingletonsProScreen {
    /**
     * An empty composable.
     */
    private val emptyContent: @Composable () -> Unit = {
        // Renders nothing.
    }

    /**
     * Used as the content of `Grouped`
     */
    private val proBenefits: @Composable ColumnScope.() -> Unit = {
        Benefit(
            icon = Icons.Outlined.AutoAwesome,
            color = Drift.accentDeep,
            title = "AI assistant",
            body = "Ask it to plan your day, find what's overdue or break a to-do into steps. It makes the changes; you can undo them."
        )
        Benefit(
            icon = Icons.Outlined.Mic,
            color = Drift.pink,
            title = "AI tidy-up for voice",
            body = "Ramble freely. AI sorts out corrections like “actually, make that Friday”."
        )
        Benefit(
            icon = Icons.Outlined.Link,
            color = Drift.indigo,
            title = "Connect Claude & ChatGPT",
            body = "Your own AI apps can read and update your to-dos."
        )
        Benefit(
            icon = Icons.Outlined.School,
            color = Drift.amber,
            title = "AI for studying",
            body = "A spaced revision plan for each exam, and flashcards made from your notes."
        )
        Benefit(
            icon = Icons.Outlined.CalendarMonth,
            color = Drift.mint,
            title = "Google Calendar sync · coming soon",
            body = "See your events beside your to-dos and block time for them.",
            divider = false
        )
    }

    /**
     * Used as the content of `Grouped`, listing the free features
     */
    private val freeFeatures: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Walks Free in its own order and emits one row per entry, so the list on screen
            // matches that order exactly. If Free is empty, the column still appears but shows
            // only its 12dp top and bottom padding.
            for (s in Free) {
                // Each row adds 5dp above and below itself, so two neighbouring rows sit 10dp
                // apart. Centring vertically keeps the 18dp icon level with the middle of the text
                // line.
                Row(
                    modifier = Modifier.padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null contentDescription makes the check mark decorative, so accessibility
                    // services read only the text that follows it.
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Drift.teal,
                    )
                    // A fixed gap means every row's text starts at the same offset: 18dp of icon
                    // plus 12dp of gap, which is 30dp from the row start, or 46dp once the
                    // column's 16dp horizontal padding is included.
                    Spacer(Modifier.width(12.dp))
                    // The explicit color argument takes precedence over any colour set in
                    // bodyLarge, so the entries use Drift.text whatever the theme's typography
                    // defines.
                    Text(
                        text = s,
                        color = Drift.text,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }

    /**
     * Used as the content of `TextButton`
     */
    private val restorePurchasesText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restore purchases",
            color = Drift.teal,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Returns emptyContent. This is a singleton composable lambda.
     */
    fun getEmptyContent(): @Composable () -> Unit = emptyContent

    /**
     * Returns proBenefits. This is a singleton composable lambda.
     */
    fun getProBenefits(): @Composable ColumnScope.() -> Unit = proBenefits

    /**
     * Returns freeFeatures. This is a singleton composable lambda.
     */
    fun getFreeFeatures(): @Composable ColumnScope.() -> Unit = freeFeatures

    /**
     * Returns restorePurchasesText. This is a singleton composable lambda.
     */
    fun getRestorePurchasesText(): @Composable RowScope.() -> Unit = restorePurchasesText
}
