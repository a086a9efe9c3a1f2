/*
 * Snaps the pop value down to 0.7, then springs it back to 1; the low 0.35 damping ratio makes it
 * overshoot and wobble before settling.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun todoCheckPop(pop: Animatable<Float, AnimationVector1D>) {
    pop.snapTo(0.7f)
    pop.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.35f,
            stiffness = 500f,
        ),
    )
}
