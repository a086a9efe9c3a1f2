/*
 * Replays a burst from 0 to 1 over 560 ms with fast-out-slow-in easing; snapping to 0 first makes
 * every call restart it, even mid-run.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun todoCheckBurst(burst: Animatable<Float, AnimationVector1D>) {
    burst.snapTo(0f)
    burst.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 560,
            easing = FastOutSlowInEasing,
        ),
    )
}
