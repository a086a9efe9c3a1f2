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
     * Lambda 1 (singleton): Used as the content of `GlassButton`
     */
    private val `lambda-1`: @Composable BoxScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.Add, contentDescription = "Add habit", tint = Drift.text)
    }

    /**
     * Lambda 2 (singleton): Used as the content of `GlassCard`
     */
    private val `lambda-2`: @Composable ColumnScope.() -> Unit = {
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
     * Lambda 3 (singleton): Used as the content of a lazy list `item`
     */
    private val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            content = `lambda-2`,
        )
    }

    /**
     * Returns `lambda-1`. This is a singleton composable lambda.
     */
    fun `getLambda$1222106300$tornerex_learnflow_app_release`(): @Composable BoxScope.() -> Unit = `lambda-1`

    /**
     * Returns `lambda-2`. This is a singleton composable lambda.
     */
    fun `getLambda$163832252$tornerex_learnflow_app_release`(): @Composable ColumnScope.() -> Unit = `lambda-2`

    /**
     * Returns `lambda-3`. This is a singleton composable lambda.
     */
    fun `getLambda$_1527919283$tornerex_learnflow_app_release`(): @Composable LazyItemScope.() -> Unit = `lambda-3`
}

/** The habits list's empty state: lambda 3, a card saying there are no habits yet. */
@Composable
fun LazyItemScope.EmptyState() =
    ComposableSingletonsHabitsScreen.`getLambda$_1527919283$tornerex_learnflow_app_release`()(this)
