/*
 * Holds two fixed text composables with a BoxScope receiver, so they can only run inside a box.
 * Because they are object properties, each lambda is built once, and every caller gets that same
 * instance.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared button contents used by the account screen.
 */
internal object ComposableSingletonsAccount {
    /**
     * Only this text sets its own padding, 16 dp at the sides and 12 dp above and below, and it
     * uses Drift.muted; deleteAccountText sets no padding and uses Drift.danger.
     */
    val privacyPolicyText: @Composable (BoxScope.() -> Unit) = {
        Text(
            text = "Privacy policy",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = Drift.muted,
            fontSize = 13.sp
        )
    }

    val deleteAccountText: @Composable (BoxScope.() -> Unit) = {
        Text(
            text = "Delete account",
            color = Drift.danger,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
