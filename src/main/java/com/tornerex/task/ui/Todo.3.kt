/*
 * Draws two small progress graphics onto a Compose canvas: a checkbox whose outline fades into a
 * filled box while a tick is traced in, and a ring whose arc sweeps in proportion to done over
 * total. Both read size from the drawing area, so they scale with whatever size the caller gives
 * them.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws the checkbox: an outline that fades out as [progress] rises, a filled box
 * that fades in, and a tick traced along its path up to [progress].
 */
private fun DrawScope.todoCheckDraw(
    checked: Boolean,
    boxColor: Color,
    checkColor: Color,
    tickColor: Color,
    progress: State<Float>,
    canvas: DrawScope,
) {
    val diameter = canvas.size.minDimension
    // A checked box is a circle, since the radius is half the shortest side, and an unchecked one
    // is a rounded square; for 24 px that is 12 versus 6.48.
    val cornerRadius = if (checked) diameter / 2 else diameter * 0.27f
    val stroke = 2.dp.toPx()
    // The stroke is inset by half its width so it is not clipped at the edges, and its alpha is 1
    // minus progress, so at 0.5 the outline and the fill are both half visible.
    canvas.drawRoundRect(
        color = boxColor.copy(alpha = 1f - progress.value),
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(canvas.size.width - stroke, canvas.size.height - stroke),
        cornerRadius = CornerRadius(cornerRadius),
        style = Stroke(width = stroke),
    )
    // At zero progress only the outline is drawn, with no fill and no tick.
    if (progress.value > 0f) {
        canvas.drawRoundRect(
            color = checkColor.copy(alpha = progress.value),
            cornerRadius = CornerRadius(cornerRadius),
        )
        // The tick's points are fractions of the width and height, so its shape scales with the
        // box.
        val tick = Path().apply {
            moveTo(canvas.size.width * 0.28f, canvas.size.height * 0.52f)
            lineTo(canvas.size.width * 0.44f, canvas.size.height * 0.67f)
            lineTo(canvas.size.width * 0.73f, canvas.size.height * 0.35f)
        }
        val measure = PathMeasure().apply { setPath(tick, false) }
        val drawn = Path()
        // Copies the tick from its start up to progress times its length, so at 0.5 only the first
        // half of the stroke is drawn.
        measure.getSegment(0f, measure.length * progress.value, drawn, true)
        canvas.drawPath(
            path = drawn,
            color = tickColor,
            style = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Progress ring showing how many of the total items are done. */
@Composable
fun ProgressRing(
    done: Int,
    total: Int,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    color: Color = Drift.teal,
    label: Boolean = true,
) {
    // A zero total gives 0 instead of dividing by zero; 3 of 4 gives 0.75, which is a 270° sweep.
    val fraction = if (total == 0) 0f else done.toFloat() / total
    val track = Drift.faint
    Canvas(
        modifier
            .size(size)
            .clearAndSetSemantics {
                // Replaces any child semantics, so with label off the ring has no description at
                // all.
                if (label) contentDescription = "$done of $total done"
            },
    ) {
        val stroke = 1.5.dp.toPx()
        val strokeBig = 3.dp.toPx()
        // Once the fraction reaches 1, the track is drawn in the arc's color.
        val trackColor = if (fraction >= 1f) color else track.copy(alpha = 0.55f)
        val diameter = this.size.minDimension
        // The radius is reduced by half the thick stroke, so on a square canvas the track circle
        // lies on the arc's centerline.
        drawCircle(
            color = trackColor,
            radius = diameter / 2 - strokeBig / 2,
            center = Offset(this.size.width / 2, this.size.height / 2),
            style = Stroke(width = stroke),
        )
        if (fraction > 0f) {
            // The arc starts at -90°, which is the top, and sweeps clockwise.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 360f * fraction,
                useCenter = false,
                topLeft = Offset(strokeBig / 2, strokeBig / 2),
                size = Size(
                    this.size.width - strokeBig,
                    this.size.height - strokeBig,
                ),
                style = Stroke(width = strokeBig, cap = StrokeCap.Round),
            )
        }
    }
}
