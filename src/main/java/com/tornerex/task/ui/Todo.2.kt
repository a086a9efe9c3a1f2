/*
 * Draws an animated, accessible checkbox for a task: a 48dp clickable box holding an optional
 * canvas of burst dots behind a scaled check face. The checked flag drives a tweened mark value
 * that picks between the filled and outlined faces. A LaunchedEffect keyed on checked starts the
 * pop and burst animations on two Animatables, but only when checked goes from false to true and
 * motion is not reduced. The pop value scales the face through graphicsLayer, while the burst
 * value, running from 0 to 1, moves, shrinks and fades ten dots until the burst canvas is dropped
 * at 1.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * A check button that pops and fires a burst of dots on completion.
 * Under reduced motion the mark snaps in and no burst plays.
 */
@Composable
fun TodoCheck(
    checked: Boolean,
    onToggle: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    size: Dp = 26.dp,
    round: Boolean = true,
    ring: Color = Drift.faint,
) {
    val reduced = LocalMotion.current.reduced
    // drawCheckFace only tests mark > 0, so the face turns filled on the first frame after
    // checking and stays filled until mark is back to exactly 0 after unchecking; tween(0) makes
    // that jump immediate.
    val mark by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = if (reduced) tween(0) else tween(240, easing = FastOutSlowInEasing),
        label = "check",
    )
    // Both rest at 1: a pop of 1 is normal scale, and a burst of 1 keeps the dot canvas out of
    // composition, so nothing extra shows until a completion.
    val pop = remember { Animatable(1f) }
    val burst = remember { Animatable(1f) }
    // Remembers last-seen `checked` so the pop only fires on a fresh completion.
    var wasChecked by remember { mutableStateOf(checked) }

    // Wasi initial state is taken from checked on first composition, so an item already done when
    // shown never animates; a new checked value cancels the previous run and any pop or burst it
    // launched.
    LaunchedEffect(checked) {
        if (checked && !wasChecked && !reduced) {
            launch { animatePop(pop) }
            launch { animateBurst(burst) }
        }
        // Set after the launches, which return at once, so the test above always compares against
        // the previous value.
        wasChecked = checked
    }

    val violet = Drift.teal
    val ink = Drift.onTeal
    val burstColours = listOf(
        violet,
        Color(0xFFEC4899),
        Color(0xFFF59E0B),
        Color(0xFF8B5CF6),
        Color(0xFF22C55E),
    )
    // The touch target stays 48dp whatever size is, with the face drawn centred inside it.
    Box(
        modifier
            .size(48.dp)
            .clickable(
                onClickLabel = if (checked) "Mark not done" else "Complete",
                role = Role.Checkbox,
                onClick = onToggle,
            )
            .semantics {
                // Together with Role.Checkbox this gives screen readers the task title and its
                // done state.
                contentDescription = title
                stateDescription = if (checked) "Done" else "Not done"
            },
        contentAlignment = Alignment.Center,
    ) {
        // Burst dots fanning out from the circle.
        if (burst.value < 1f) {
            Canvas(Modifier.size(48.dp)) {
                val p = burst.value
                val center = this.center
                val dots = 10
                for (i in 0 until dots) {
                    // Dots sit 36 degrees apart, starting at 18, so the angles are 18, 54, 90 …
                    // 342 and none lies on the horizontal axis.
                    val angle = Math.toRadians(i * (360.0 / dots) + 18)
                    // Distance from the centre grows from 10dp at p = 0 to 30dp at p = 1, for
                    // example 20dp at p = 0.5.
                    val travel = (10 + 20 * p).dp.toPx()
                    // Five colours cycle over ten dots, so dots i and i + 5 share a colour; alpha
                    // fades to 0 as p reaches 1.
                    val colour = burstColours[i % burstColours.size].copy(alpha = 1f - p)
                    // Dot radius shrinks from 3.2dp to 1.6dp over the burst.
                    val r = (3.2f * (1f - 0.5f * p)).dp.toPx()
                    drawCircle(
                        colour,
                        radius = r,
                        center = Offset(
                            center.x + (cos(angle) * travel).toFloat(),
                            center.y + (sin(angle) * travel).toFloat(),
                        ),
                    )
                }
            }
        }
        // The check face itself.
        Canvas(
            Modifier.size(size).graphicsLayer {
                scaleX = pop.value
                scaleY = pop.value
            },
        ) {
            drawCheckFace(
                round = round,
                ring = ring,
                violet = violet,
                ink = ink,
                mark = mark,
            )
        }
    }
}

private fun DrawScope.drawCheckFace(
    round: Boolean,
    ring: Color,
    violet: Color,
    ink: Color,
    mark: Float,
) {
    val w = size.width
    val h = size.height
    val stroke = 2.dp.toPx()
    val radius = if (round) 100f else 8.dp.toPx()

    if (mark > 0f) {
        // Filled violet bar/circle with ink check.
        if (round) {
            drawCircle(violet)
        } else {
            drawRoundRect(
                violet,
                cornerRadius = CornerRadius(radius),
            )
        }
        // Drawn after the fill so the mark sits on top of it.
        drawCheckMark(w, h, ink, 2.6.dp)
    } else {
        // Empty outlined circle/square.
        if (round) {
            // The stroke is centred on the path, so subtracting its width keeps the outer edge
            // inside the canvas: at 26dp with a 2dp stroke, radius 12dp and outer edge 13dp.
            drawCircle(
                ring,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
                radius = (w - stroke) / 2f,
            )
        } else {
            drawRoundRect(
                ring,
                cornerRadius = CornerRadius(radius),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Two round-capped segments meet at p2, a short down-stroke then a longer up-stroke, placed as
 * fractions of the face so they scale with size.
 */
private fun DrawScope.drawCheckMark(w: Float, h: Float, color: Color, bold: Dp) {
    val stroke = bold.toPx()
    val p1 = Offset(w * 0.26f, h * 0.53f)
    val p2 = Offset(w * 0.45f, h * 0.72f)
    val p3 = Offset(w * 0.76f, h * 0.30f)
    drawLine(color, p1, p2, strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, p2, p3, strokeWidth = stroke, cap = StrokeCap.Round)
}

private suspend fun animatePop(a: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts cleanly even if an earlier pop was cut off mid-bounce.
    a.snapTo(1f)
    a.animateTo(1.28f, tween(160, easing = CubicBezierEasing(0.3f, 0.7f, 0.4f, 1f)))
    // A damping ratio of 0.5 lets the scale bounce past 1 before settling.
    a.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 500f))
}

private suspend fun animateBurst(a: Animatable<Float, AnimationVector1D>) {
    // Dropping to 0 makes the burst canvas appear; on reaching 1 after 520 ms it leaves
    // composition again.
    a.snapTo(0f)
    a.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
}
