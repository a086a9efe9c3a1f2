package com.tornerex.task.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holder class to hold singleton composable lambdas.
 */
object ComposableSingletonsHabitsScreen {
    /**
     * Used as the content of `GlassButton`
     */
    private val addHabitIcon: @Composable BoxScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.Add, contentDescription = "Add habit", tint = Drift.text)
    }

    /**
     * Used as the content of `GlassCard`
     */
    private val noHabitsText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "No habits yet",
            color = Drift.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Tap + to add one thing you want to do every day. Check it off here and watch the streak grow.",
            modifier = Modifier.padding(top = 6.dp),
            color = Drift.muted,
            fontSize = 14.sp,
        )
    }

    /**
     * Used as the content of a lazy list `item`
     */
    private val noHabitsCard: @Composable LazyItemScope.() -> Unit = {
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            content = noHabitsText,
        )
    }

    /**
     * Returns addHabitIcon. This is a singleton composable lambda.
     */
    fun getAddHabitIcon(): @Composable BoxScope.() -> Unit = addHabitIcon

    /**
     * Returns noHabitsText. This is a singleton composable lambda.
     */
    fun getNoHabitsText(): @Composable ColumnScope.() -> Unit = noHabitsText

    /**
     * Returns noHabitsCard. This is a singleton composable lambda.
     */
    fun getNoHabitsCard(): @Composable LazyItemScope.() -> Unit = noHabitsCard
}

/** The habits list's empty state: noHabitsCard, a card saying there are no habits yet. */
@Composable
fun LazyItemScope.EmptyState() =
    ComposableSingletonsHabitsScreen.getNoHabitsCard()(this)
