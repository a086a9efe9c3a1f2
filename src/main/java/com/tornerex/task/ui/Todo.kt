/*
 * Turns a task's epoch-day and minute-of-day numbers into display text and colour pairs. whenLabel
 * and dueLabel read a Task's fields (dueLabel the deadline from its TaskX) and use dayLabel for
 * dates beyond today, while dueStyle compares the deadline with today.
 */
package com.tornerex.task.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tornerex.task.CheckItem
import com.tornerex.task.Home
import com.tornerex.task.Kind
import com.tornerex.task.Task
import com.tornerex.task.TaskX
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Palette for task labels (an earlier set; tags take [LabelColors]). */
private val TaskLabelColors = listOf(
    0xFFEC4899L, 0xFF8B5CF6L, 0xFF3B82F6L, 0xFF0EA5A4L,
    0xFFF59E0BL, 0xFF22C55EL, 0xFFF97316L
).map { Color(it) }

/** Relative label for a day: "Today", "Tomorrow", "Yesterday", a weekday, or a date. */
fun dayLabel(day: Long, today: Long): String {
    // Days are epoch-day counts, so a diff of 3 is three days ahead.
    val diff = day - today
    return when {
        diff == 0L -> "Today"
        diff == 1L -> "Tomorrow"
        diff == -1L -> "Yesterday"
        diff in 2..6 -> LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("EEEE")) // "Tuesday"
        else -> {
            val d = LocalDate.ofEpochDay(day)
            // A date in today's year drops the year, as in "Tue 3 Mar".
            val pat = if (d.year == LocalDate.ofEpochDay(today).year) "EEE d MMM" else "d MMM yyyy"
            d.format(DateTimeFormatter.ofPattern(pat))
        }
    }
}

/** Compact relative day label. */
fun shortDay(day: Long, today: Long): String = when (val diff = day - today) {
    0L -> "Today"
    1L -> "Tomorrow"
    in 2..6 -> LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("EEE"))      // "Tue"
    else -> LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("d MMM"))       // "26 Jun"
}

/**
 * min counts minutes from midnight, so 605 gives 10:05 in the locale's short style. Values outside
 * 0..1439 make LocalTime.of throw.
 */
fun timeLabel(min: Int): String = LocalTime.of(min / 60, min % 60)
    .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))

fun whenLabel(t: Task, today: Long): String? {
    val time = t.time?.let { " · ${timeLabel(it)}" } ?: ""
    return when {
        t.day == null -> if (t.home == Home.SOMEDAY) "Someday" else null
        t.day == today && t.evening -> "This Evening" + time
        // Past days also land here, so overdue tasks read as Today.
        t.day <= today -> "Today" + time
        else -> dayLabel(t.day, today) + time
    }
}

fun dueLabel(t: Task, x: TaskX?, today: Long): String? {
    val d = x?.deadline ?: return null
    val name = if (t.kind == Kind.HABIT) "Occurs" else "Due"
    return "$name ${dayLabel(d, today)}"
}

fun dueStyle(x: TaskX?, today: Long): Pair<Color, Color> = when {
    x?.deadline == null -> Panel2 to Dim2
    // Overdue deadlines get the red pair, today's the amber pair and later ones the olive pair.
    x.deadline < today -> RedBg to Red
    x.deadline == today -> AmberBg to Amber
    else -> OliveBg to Olive
}

// Background and text colours of the deadline pairs, read from the current palette.
private val Panel2 get() = Drift.fill
private val Dim2 get() = Drift.muted
private val RedBg get() = Drift.red.copy(alpha = 0.16f)
private val Red get() = Drift.red
private val AmberBg get() = Drift.amber.copy(alpha = 0.16f)
private val Amber get() = Drift.amber
private val OliveBg get() = Drift.green.copy(alpha = 0.16f)
private val Olive get() = Drift.green

/*
 * Draws an animated, accessible checkbox for a task: a 48dp clickable box holding an optional
 * canvas of burst dots behind a scaled check face. The checked flag drives a tweened mark value
 * that picks between the filled and outlined faces. A LaunchedEffect keyed on checked starts the
 * pop and burst animations on two Animatables, but only when checked goes from false to true and
 * motion is not reduced. The pop value scales the face through graphicsLayer, while the burst
 * value, running from 0 to 1, moves, shrinks and fades ten dots until the burst canvas is dropped
 * at 1.
 */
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

    // wasChecked's initial state is taken from checked on first composition, so an item already
    // done when shown never animates; a new checked value cancels the previous run and any pop or
    // burst it launched.
    LaunchedEffect(checked) {
        if (checked && !wasChecked && !reduced) {
            launch { animatePop(pop) }
            launch { animateBurst(burst) }
        }
        // Set after the launches, which return at once, so the test above always compares against
        // the previous value.
        wasChecked = checked
    }

    val teal = Drift.teal
    val ink = Drift.onTeal
    val burstColours = listOf(
        teal,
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
                teal = teal,
                ink = ink,
                mark = mark,
            )
        }
    }
}

private fun DrawScope.drawCheckFace(
    round: Boolean,
    ring: Color,
    teal: Color,
    ink: Color,
    mark: Float,
) {
    val w = size.width
    val h = size.height
    val stroke = 2.dp.toPx()
    val radius = if (round) 100f else 8.dp.toPx()

    if (mark > 0f) {
        // Filled teal bar/circle with ink check.
        if (round) {
            drawCircle(teal)
        } else {
            drawRoundRect(
                teal,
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

/*
 * Draws two small progress graphics onto a Compose canvas: a checkbox whose outline fades into a
 * filled box while a tick is traced in, and a ring whose arc sweeps in proportion to done over
 * total. Both read size from the drawing area, so they scale with whatever size the caller gives
 * them.
 */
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

/*
 * Renders one task as a tappable list row built from a Task, its optional TaskX extras and counts
 * supplied by the caller. The body first derives flags such as later, someday and hasNotes from
 * the task, today and the RowContext. It then folds them into showMeta so the wrapping meta row is
 * composed only when at least one pill will appear. Tapping the row calls onOpen and the check
 * calls onCheck, so the caller owns both changes and the row keeps no state of its own. Days and
 * deadlines are compared as Long values against today, so all three must use the same day
 * numbering.
 */
/**
 * One row: the check, the title, and a wrapping row of meta pills.
 * A future day and a "Someday" label only show when [RowContext.showWhen] is
 * on. [assignee] shows as an avatar. Nothing set adds nothing but the title.
 */
@Composable
fun TodoRow(
    t: Task,
    x: TaskX?,
    today: Long,
    checked: Boolean,
    projectName: String?,
    ctx: RowContext,
    onCheck: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    divider: Boolean = false,
    /** True while this task's timer is running — shows a LIVE marker. */
    tracking: Boolean = false,
    /** (doneCount, totalCount) subtasks of this task, or null when it has none. */
    subtasks: Pair<Int, Int>? = null,
    /** How many comments this task has. */
    comments: Int = 0,
    /** The assignee's name, or null when there is none. */
    assignee: String? = null,
) {
    // A null x means no extras: checklist falls back to an empty list so the count pill and the
    // showMeta test need no null checks, while estimate and notes stay null.
    val checklist = x?.checklist ?: emptyList()
    val estimate = x?.estimateMin
    // later needs a set day strictly after today; with today = 100, day 101 gets the calendar
    // pill, while day 100 or 99 does not and gets the sun or moon marker instead unless done.
    val later = ctx.showWhen && t.day != null && t.day > today
    // someday needs both no day and home SOMEDAY, so a SOMEDAY task that has been given a day is
    // shown by its day instead.
    val someday = ctx.showWhen && t.day == null && t.home == Home.SOMEDAY
    val notes = x?.notes
    // Notes made only of whitespace count as none, so they neither draw the notes icon nor open
    // the meta row.
    val hasNotes = notes?.isNotBlank() == true
    // The meta row only shows when there's something to put in it.
    val showMeta = (ctx.showProject && projectName != null) || t.time != null ||
        checklist.isNotEmpty() ||
             hasNotes || x?.repeat != null || t.tags.isNotEmpty() ||
             x != null && x.deadline != null || later ||
            someday || tracking || t.focusMin > 0 || estimate != null ||
            subtasks != null || comments > 0 || assignee != null
    // The background sits on the outer column, so the optional divider below is drawn over the
    // same background as the row.
    Column(modifier.background(Drift.bg)) {
        // The whole row opens the task, so the check handles its own taps for onCheck separately
        // from onOpen.
        Row(
            // A comfortable tap target that stays short.
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(onClickLabel = "Open", onClick = onOpen)
                .padding(start = 6.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check takes the priority colour, falling back to Drift.faint when priorityColor
            // returns null, and also receives the title.
            TodoCheck(
                checked,
                onCheck,
                t.title,
                ring = priorityColor(t.priority) ?: Drift.faint
            )
            // Weight 1f lets the text column take all width left after the check, and the 16dp end
            // padding keeps it off the edge.
            Column(
                Modifier.weight(1f).padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // The marker condition covers overdue days too (day <= today) and is dropped when
                // t.done is set, regardless of checked.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Sun for today, moon for this evening.
                    if (ctx.showWhen && t.day != null && t.day <= today && !t.done) {
                        // Evening applies only when the day equals today, so an overdue task
                        // flagged evening still shows the sun.
                        val isEvening = t.evening && t.day == today
                        Icon(
                            imageVector = if (isEvening) {
                                Icons.Outlined.Bedtime
                            } else {
                                Icons.Outlined.WbSunny
                            },
                            contentDescription = if (isEvening) "This Evening" else "Today",
                            modifier = Modifier.size(15.dp), tint = if (isEvening) {
                                Drift.muted
                            } else {
                                Drift.teal
                            }
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // The title colour follows the checked parameter rather than t.done, so the
                    // two can differ; long titles stop at three lines with an ellipsis.
                    Text(
                        text = t.title,
                        color = if (checked) Drift.muted else Drift.text,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // Every pill inside this FlowRow must have a matching term in showMeta, or a task
                // whose only meta is that pill would never show it.
                if (showMeta) {
                    FlowRow(
                        Modifier.padding(top = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        itemVerticalAlignment = Alignment.CenterVertically
                    ) {
                        // Live activity first: a running timer, or who owns it.
                        if (tracking) LivePill()
                        // The avatar is drawn whenever a name is passed, independent of the
                        // RowContext flags.
                        assignee?.let { Avatar(it) }
                        if (ctx.showProject && projectName != null) MetaText(projectName)
                        // later is true only when t.day is non-null, so the non-null assertion
                        // below holds.
                        if (later) {
                            Meta(
                                Icons.Outlined.CalendarMonth,
                                shortDay(t.day!!, today)
                            )
                        }
                        if (someday) Meta(Icons.Outlined.HourglassEmpty, "Someday")
                        t.time?.let { Meta(Icons.Outlined.Alarm, timeLabel(it)) }
                        // With today = 100, a deadline of 100 or earlier turns red and 101 stays
                        // muted; a done task is always muted.
                        x?.deadline?.let { d ->
                            Meta(
                                Icons.Outlined.EventAvailable,
                                "Due " + shortDay(d, today),
                                if (d <= today && !t.done) Drift.danger else Drift.muted,
                                )
                        }
                        // Time tracked, and (when the task
                        // carries an estimate) tracked / estimated — red once
                        // you've spent more than you planned. Shown even after
                        // completion: the work has been done.
                        if (t.focusMin > 0 || estimate != null) {
                            // For focusMin 90 and estimate 60 this shows dur(90) / dur(60) in red
                            // because 90 > 60; focusMin 0 with estimate 60 shows only dur(60), and
                            // focusMin 45 without an estimate shows only dur(45), both muted.
                            Meta(
                                Icons.Outlined.Timer,
                                listOfNotNull(
                                    t.focusMin.takeIf { it > 0 }?.let { dur(it) },
                                    estimate?.let { dur(it) },
                                )
                                    .joinToString(" / "),
                                if (estimate != null && t.focusMin > estimate) Drift.danger else Drift.muted,
                            )
                        }
                        // A compact tally of done / total subtasks.
                        subtasks?.let { (done, total) ->
                            Meta(
                                Icons.Outlined.AccountTree,
                                "$done/$total"
                            )
                        }
                        // Counts checked items over the list size, so two done out of five reads
                        // 2/5.
                        if (checklist.isNotEmpty()) Meta(
                            Icons.Outlined.Checklist,
                            "${checklist.count { it.done }}/${checklist.size}"
                        )
                        // Zero comments draws nothing, matching the comments > 0 term in showMeta.
                        if (comments > 0) Meta(
                            Icons.Outlined.ChatBubbleOutline,
                            comments.toString()
                        )
                        // Content, flagged quietly — not the full notes.
                        if (hasNotes) Icon(
                            Icons.AutoMirrored.Outlined.Notes,
                            "Has notes",
                            Modifier.size(14.dp),
                            Drift.muted
                        )
                        // Only the presence of a repeat rule is flagged; its value is not shown.
                        if (x?.repeat != null) {
                            Icon(
                                Icons.Outlined.Repeat,
                                "Repeats",
                                Modifier.size(14.dp),
                                Drift.muted
                            )
                        }
                        // Tags come last, one pill each in list order, and wrap to new lines with
                        // the other pills.
                        t.tags.forEach { TagPill(it) }
                    }
                }
            }
        }
        // The hairline starts 54dp in, so it does not run under the check column.
        if (divider) Hairline(start = 54.dp)
    }
}

/*
 * Shared pieces for task rows: tags get a fixed color from their text hash, priority numbers map
 * to a color and a label, and minute counts become short duration strings. Small composables
 * render metadata, tag pills and a pulsing tracking dot, all using Drift theme colors.
 */
/**
 * labelColor picks from this palette by hash, so adding or reordering entries changes the color of
 * every existing tag.
 */
private val LabelColors = listOf(
    Color(0xFFFF6B6B), Color(0xFFFFB454), Color(0xFF3DDC97), Color(0xFF5AA9FF),
    Color(0xFFB794FF), Color(0xFFFF77C8), Color(0xFF5EEAD4), Color(0xFFFDE047),
)

@Composable
private fun MetaText(s: String) {
    Text(s, color = Drift.muted, maxLines = 1, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun Meta(icon: ImageVector, s: String, tint: Color = Drift.muted) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description, so the text next to it carries the meaning.
        Icon(icon, null, tint = tint, modifier = Modifier.size(13.dp))
        Spacer(Modifier.width(3.dp))
        Text(s, color = tint, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * floorMod keeps the index in 0 until size even when hashCode is negative, where % would give a
 * negative index and throw; equal tags always get the same color.
 */
fun labelColor(tag: String): Color = LabelColors[Math.floorMod(tag.hashCode(), LabelColors.size)]

@Composable
fun TagPill(tag: String, onClick: (() -> Unit)? = null) {
    val c = labelColor(tag)
    // The fill is the tag color at 16% alpha, and the text is that color mixed 35% toward white in
    // dark mode or black in light mode. clickable comes before padding, so the padded area also
    // takes taps.
    Text(
        "#$tag",
        modifier = Modifier
            .background(c.copy(alpha = 0.16f), RoundedCornerShape(8.dp))
            .let { if (onClick != null) it.clickable { onClick() } else it }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
        color = lerp(c, if (Drift.dark) Color.White else Color.Black, 0.35f)
    )
}

/**
 * Only 1 to 3 are priorities; any other value, including 0, gives null.
 */
fun priorityColor(p: Int): Color? = when (p) {
    1 -> Color(0xFFEF4444); 2 -> Color(0xFFF97316); 3 -> Color(0xFF3B82F6); else -> null
}

fun priorityLabel(p: Int): String = when (p) {
    1 -> "P1 Urgent"; 2 -> "P2 High"; 3 -> "P3 Medium"; else -> "No priority"
}

/**
 * For example, 90 gives "1h 30m", 120 gives "2h", and 45 gives "45m".
 */
fun dur(min: Int): String {
    val h = min / 60; val m = min % 60
    return if (min >= 60) "${h}h" + (if (m > 0) " ${m}m" else "") else "${min}m"
}

@Composable
private fun LivePill() {
    val inf = rememberInfiniteTransition(label = "live")
    // Alpha runs from 0.35 to 1 over 700 ms and back, for as long as the pill is composed.
    val pulse by inf.animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dot"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // pulse is read inside the graphicsLayer block, so each frame only updates the layer and
        // does not recompose the row.
        Box(
            Modifier
                .size(8.dp)
                .graphicsLayer { alpha = pulse }
                .background(Drift.teal, CircleShape)
        )
        Spacer(Modifier.width(4.dp))
        Text("Tracking", color = Drift.teal, style = MaterialTheme.typography.labelMedium)
    }
}

/*
 * Renders an editable to-do card that holds the title, notes and pending checklist entry as local
 * state, and sends every change outward through callbacks. Text reaches onSave three ways: a
 * debounced effect after typing pauses, an immediate save before any attribute picker opens, and a
 * final save when the card leaves composition. Checklist edits are never kept locally; each action
 * builds a new list from x.checklist and passes it to onChecklist, so the shown list changes only
 * when the caller supplies a new TaskX. A task with id 0 is a draft, which skips the debounced and
 * pre-picker saves and hides the date chip, tracking, checklist tool and overflow menu.
 */
/** Inline editor card for a to-do: title, notes, checklist, attribute chips and a tool row. */
@Composable fun TodoEditor(
  t: Task,
  x: TaskX,
  today: Long,
  projectName: String?,
  focusTitle: Boolean,
  onSave: (String, String) -> Unit,
  onChecklist: (List<CheckItem>) -> Unit,
  onCheck: () -> Unit,
  onAttr: (Attr) -> Unit,
  onFocus: (() -> Unit)?,
  onDelete: () -> Unit,
  onClose: () -> Unit,
  canCalendar: Boolean,
  modifier: Modifier = Modifier,
  tracking: Boolean = false,
  onTrack: (() -> Unit)? = null,
  subtasks: (@Composable () -> Unit)? = null,
  assignee: String? = null,
  assignable: Boolean = false,
) {
    // Id 0 marks a task that has not been stored yet, and this flag gates which saves and controls
    // the card offers.
    val isDraft = t.id == 0L
    // Keyed on t.id, so moving to another task re-reads its title, while rememberSaveable keeps
    // unsaved edits across configuration changes; later changes to t.title under the same id are
    // not picked up.
    var title by rememberSaveable(t.id) { mutableStateOf(t.title) }
    var notes by rememberSaveable(t.id) { mutableStateOf(x.notes) }
    var newItemText by rememberSaveable(t.id) { mutableStateOf("") }
    // Plain remember is used here, so an opened but still empty checklist section closes again
    // after recreation.
    var addingItem by remember(t.id) { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    val titleFocus = remember { FocusRequester() }
    val itemFocus = remember { FocusRequester() }
    // Latest text and save callback, so the editor can still save when it leaves composition.
    val latest = rememberUpdatedState(title to notes)
    val onSaveState = rememberUpdatedState(onSave)
    // This also runs for drafts, so a draft's text reaches onSave only when the editor is removed.
    DisposableEffect(t.id) {
        onDispose { onSaveState.value(latest.value.first, latest.value.second) }
    }
    // The Unit key makes this run once per entry into composition, so a draft or a requested title
    // focus happens on open and not on every recomposition.
    LaunchedEffect(Unit) { if (focusTitle || isDraft) titleFocus.requestFocus() }
    // Keyed on addingItem, so focus moves to the add-item field in the pass after the Checklist
    // tool sets it true, once that field exists.
    LaunchedEffect(addingItem) { if (addingItem) itemFocus.requestFocus() }
    // Debounced auto-save: fires 800 ms after the last edit, except for drafts.
    LaunchedEffect(title, notes) {
        if (!isDraft) {
            // Every change to title or notes cancels the pending coroutine and starts a new one.
            // For example, edits at 0, 300 and 600 ms produce a single save at 1400 ms.
            delay(800)
            onSaveState.value(title, notes)
        }
    }

    // Saves the current text before opening the picker for an attribute.
    fun tool(attr: Attr) {
        // A draft's text is not saved here, but onAttr still fires.
        if (!isDraft) onSaveState.value(title, notes)
        onAttr(attr)
    }

    // The shadow is dropped in the dark theme, and the size animation runs with duration 0 when
    // reduced motion is on.
    Column(
        modifier
            .padding(8.dp, 8.dp)
            .shadow(if (Drift.dark) 0.dp else 10.dp, RoundedCornerShape(14.dp),
                ambientColor = Color(0x33000000), spotColor = Color(0x33000000))
            .background(Drift.raised, RoundedCornerShape(14.dp))
            .pointerInput(Unit) { todoEditorTap() }
            .animateContentSize(tween(if (LocalMotion.current.reduced) 0 else 200))
            .padding(0.dp, 4.dp, 8.dp, 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Taps are ignored for drafts. The accessibility label falls back to "New to-do" when
            // the title is blank, while the placeholder below only shows for an empty title.
            TodoCheck(
                t.done,
                { if (!isDraft) onCheck() },
                if (title.isBlank()) "New to-do" else title,
            )
            Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                if (title.isEmpty()) Text(
                    "New To-Do",
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                    color = Drift.faint,
                )
                BasicTextField(
                    title,
                    {
                        // Any new value that contains a line break, such as a paste or an Enter
                        // key that ignores the IME action, closes the editor and is discarded, so
                        // the title never holds a newline.
                        if ('\n' in it) onClose() else {
                            title = it
                        }
                    },
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(titleFocus)
                        .semantics { contentDescription = "Title" },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Drift.text, fontWeight = FontWeight.Medium),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onClose() }),
                    cursorBrush = SolidColor(Drift.teal),
                )
            }
        }
        Box(Modifier.padding(start = 48.dp, bottom = 6.dp)) {
            if (notes.isEmpty()) Text("Notes", style = MaterialTheme.typography.bodyMedium, color = Drift.faint)
            BasicTextField(
                notes,
                { notes = it.take(5000) },
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Notes" },
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Drift.text),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                cursorBrush = SolidColor(Drift.teal),
            )
        }
        // The section shows when items exist or when the user has opened it with the Checklist
        // tool.
        if (x.checklist.isNotEmpty() || addingItem) Column(Modifier.padding(36.dp, 0.dp, 0.dp, 0.dp)) {
            x.checklist.forEachIndexed { i, it ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TodoCheck(
                        it.done,
                        { onChecklist(x.checklist.toMutableList().also { list -> list[i] = it.copy(done = !it.done) }) },
                        it.text,
                        Modifier,
                        16.dp,
                        true,
                    )
                    Text(it.text, Modifier.weight(1f), color = if (it.done) Drift.muted else Drift.text, style = MaterialTheme.typography.bodyMedium)
                    // Removes by position. For example, with three items, tapping index 1 passes
                    // on items 0 and 2.
                    IconButton(onClick = { onChecklist(x.checklist.filterIndexed { j, _ -> j != i }) }) {
                        Icon(Icons.Outlined.Close, "Remove ${it.text}", Modifier.size(16.dp), tint = Drift.faint)
                    }
                }
            }
            Box(Modifier.padding(start = 48.dp, top = 8.dp, bottom = 8.dp)) {
                if (newItemText.isEmpty()) Text("Add item", style = MaterialTheme.typography.bodyMedium, color = Drift.faint)
                BasicTextField(
                    newItemText,
                    { newItemText = it.replace("\n", "").take(200) },
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(itemFocus)
                        .semantics { contentDescription = "Add checklist item" },
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = Drift.text),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        if (newItemText.isNotBlank()) {
                            // Blank input is skipped. The text is trimmed and appended at the end,
                            // and the field is cleared for the next entry.
                            onChecklist(x.checklist + CheckItem(text = newItemText.trim(), done = false))
                            newItemText = ""
                        }
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(Drift.teal),
                )
            }
        }
        subtasks?.invoke()
        // Drafts always get null here, which hides the When chip and shows the When tool icon
        // instead.
        val whenText = if (isDraft) null else whenLabel(t, today)
        // The chip row appears only when at least one attribute is set. A priority below 4 counts
        // as set, while 4 or more counts as none and shows the Flag tool instead.
        if (whenText != null || x.deadline != null || x.repeat != null || t.tags.isNotEmpty() || projectName != null ||
            t.priority < 4 || x.estimateMin != null || assignee != null
        ) FlowRow(
            Modifier.padding(start = 48.dp, top = 2.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val chip = MaterialTheme.typography.labelMedium
            // Clicking a chip goes through tool, so the current text is saved before the matching
            // picker opens.
            if (whenText != null) Text(whenText, Modifier.clickable { tool(Attr.When) }, color = Drift.muted, style = chip)
            x.deadline?.let { Text("Due " + shortDay(it, today), Modifier.clickable { tool(Attr.Deadline) }, color = Drift.muted, style = chip) }
            // The repeat and estimate chips have no click handler; the "…" menu opens them.
            x.repeat?.let { Text("Repeats ${it.label().lowercase()}", color = Drift.muted, style = chip) }
            t.tags.forEach { Text("#$it", Modifier.clickable { tool(Attr.Tags) }, color = Drift.muted, style = chip) }
            if (projectName != null) Text(projectName, Modifier.clickable { tool(Attr.Move) }, color = Drift.muted, style = chip)
            if (t.priority < 4) Text("P${t.priority}", Modifier.clickable { tool(Attr.Priority) }, color = Drift.muted, style = chip)
            x.estimateMin?.let { Text("$it min", color = Drift.muted, style = chip) }
            if (assignee != null) Text(assignee, Modifier.clickable { tool(Attr.Assign) }, color = Drift.muted, style = chip)
        }
        // For When, Priority, Assign, Tags, Deadline and Move, an icon appears only when the
        // matching chip is absent. Each of these attributes is reached through its chip when set
        // or its icon when unset. Icons that a phone's width can't hold wrap onto the next line.
        FlowRow(horizontalArrangement = Arrangement.End, itemVerticalAlignment = Alignment.CenterVertically) {
            // Tracking is offered only for stored, unfinished tasks, and only when onTrack is
            // given.
            if (onTrack != null && !isDraft && !t.done) TrackButton(tracking, t.focusMin, onTrack)
            Spacer(Modifier.weight(1f))
            if (whenText == null) ToolIcon(Icons.Outlined.CalendarMonth, "When", { tool(Attr.When) })
            if (t.priority >= 4) ToolIcon(Icons.Outlined.Flag, "Priority", { tool(Attr.Priority) })
            if (assignable && assignee == null) ToolIcon(Icons.Outlined.PersonAdd, "Assign", { tool(Attr.Assign) })
            if (t.tags.isEmpty()) ToolIcon(Icons.Outlined.Sell, "Tags", { tool(Attr.Tags) })
            // This only changes local state. Nothing reaches onChecklist until the first item is
            // submitted.
            if (x.checklist.isEmpty() && !addingItem && !isDraft) ToolIcon(
                Icons.Outlined.Checklist, "Checklist", { addingItem = true },
            )
            if (x.deadline == null) ToolIcon(Icons.Outlined.EventAvailable, "Deadline", { tool(Attr.Deadline) })
            if (projectName == null) ToolIcon(Icons.AutoMirrored.Outlined.DriveFileMove, "Move", { tool(Attr.Move) })
            // Drafts get no overflow menu, so they cannot be deleted or focused from here.
            if (!isDraft) Box {
                ToolIcon(Icons.Outlined.MoreVert, "More", { menuOpen = true })
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = Drift.raised) {
                    // Each item closes the menu before calling its handler, and Focus appears only
                    // when onFocus is given.
                    if (onFocus != null) DropdownMenuItem(text = { Text("Focus") }, onClick = { menuOpen = false; onFocus() })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; onDelete() })
                }
            }
            // Repeat, estimate, comments, move and (with a calendar connected) calendar.
            if (!isDraft) TodoMoreMenu(x, ::tool, { tool(Attr.Move) }, canCalendar, isDraft, onDelete)
        }
    }
}

/*
 * Helpers for editing one task: title input handling, checklist edits, and a flow row of attribute
 * chips. The checklist helpers never change x.checklist in place. They build a new list and hand
 * it to onChecklist, so the caller decides how it is stored. AttrRow emits a chip only for each
 * attribute that has a value, and each chip reports which Attr editor to open through onAttr.
 */
// A typed newline submits the title; the title stays on one line and is capped at 200 chars.
private fun onTitleChange(title: MutableState<String>, onSubmit: () -> Unit, v: String) {
    // Pasted or typed text such as "Buy\nmilk " becomes "Buy milk", and the field is submitted at
    // once.
    if (v.contains('\n')) {
        title.value = v.replace("\n", " ").trim().take(200)
        onSubmit()
    } else {
        title.value = v.take(200)
    }
}

private fun toggleCheckItem(onChecklist: (List<CheckItem>) -> Unit, x: TaskX, i: Int, item: CheckItem) {
    val list = x.checklist.toMutableList()
    // Index i must be within the checklist, otherwise the assignment throws.
    list[i] = item.copy(done = !item.done)
    onChecklist(list)
}

private fun removeCheckItem(onChecklist: (List<CheckItem>) -> Unit, x: TaskX, i: Int) {
    // Drops only position i, so an out-of-range i passes the list through unchanged.
    onChecklist(x.checklist.filterIndexed { j, _ -> j != i })
}

// Appends the typed checklist entry (if not blank) and clears the input.
private fun KeyboardActionScope.addCheckItem(
    onChecklist: (List<CheckItem>) -> Unit, x: TaskX, newItem: MutableState<String>,
) {
    // Whitespace-only input is ignored and left in the field rather than cleared.
    if (newItem.value.isNotBlank()) {
        onChecklist(x.checklist + CheckItem(newItem.value.trim(), false))
        newItem.value = ""
    }
}

@Composable
fun FlowRowScope.AttrRow(
    whenText: String?, assignee: String?, task: Task, x: TaskX, moveTo: String?,
    saveFirst: Boolean, saveAction: State<(t: String, n: String) -> Unit>,
    title: MutableState<String>, notes: MutableState<String>,
    onAttr: (Attr) -> Unit, today: Long,
) {
    // Optionally saves the pending title and notes before opening the attribute editor.
    fun tool(a: Attr) { if (saveFirst) saveAction.value(title.value, notes.value); onAttr(a) }
    // Only the When chip goes through tool, so it is the only chip that can save the title and
    // notes before opening its editor.
    if (whenText != null) {
        // "Someday" must match exactly, while the other labels are matched by prefix.
        val ic = when { whenText == "Someday" -> Icons.Outlined.HourglassEmpty
            whenText.startsWith("This Evening") -> Icons.Outlined.Bedtime
            whenText.startsWith("Today") -> Icons.Outlined.WbSunny
            else -> Icons.Outlined.CalendarMonth }
        // Only "Today" labels are highlighted in teal.
        val tc = if (whenText.startsWith("Today")) Drift.teal else Drift.muted
        AttrChip(ic, whenText, tc) { tool(Attr.When) }
    }
    if (assignee != null) AttrChip(Icons.Outlined.Person, assignee, Drift.muted) { onAttr(Attr.Assign) }
    // No chip appears when priorityColor returns null for this priority.
    priorityColor(task.priority)?.let { c ->
        AttrChip(Icons.Outlined.Flag, priorityLabel(task.priority), c) { onAttr(Attr.Priority) }
    }
    // A deadline at or before today is drawn in the danger color.
    x.deadline?.let { d ->
        val c = if (d <= today) Drift.danger else Drift.muted
        AttrChip(Icons.Outlined.EventAvailable, "Due ${dayLabel(d, today)}", c) { onAttr(Attr.Deadline) }
    }
    // With focusMin 30 and estimate 60, the label reads dur(30) "of" dur(60).
    x.estimateMin?.let { e ->
        val txt = if (task.focusMin > 0) "${dur(task.focusMin)} of ${dur(e)}" else dur(e)
        AttrChip(Icons.Outlined.Timer, txt, Drift.muted) { onAttr(Attr.Estimate) }
    }
    x.repeat?.let { r -> AttrChip(Icons.Outlined.Repeat, r.label(), Drift.muted) { onAttr(Attr.Repeat) } }
    moveTo?.let { lbl -> AttrChip(Icons.AutoMirrored.Outlined.DriveFileMove, lbl, Drift.muted) { onAttr(Attr.Move) } }
    // Every tag gets its own pill, and all of them open the same Tags editor.
    task.tags.forEach { tn -> TagPill(tn) { onAttr(Attr.Tags) } }
}

/*
 * Draws the overflow menu for editing a task, plus a small icon-button helper. A "…" button in the
 * bottom-right corner opens a dropdown. Each item closes the menu, then reports the chosen
 * attribute through onAttr or calls its own callback. The caller's flags and the task's current
 * fields decide which items appear and how they are labelled.
 */
/**
 * Shows a 20dp icon tinted muted, with label as its content description, and forwards taps to
 * onClick.
 */
@Composable
private fun ToolIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = label, tint = Drift.muted, modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun TodoMoreMenu(
    editing: TaskX,
    onAttr: (Attr) -> Unit,
    onMove: (() -> Unit)?,
    showCalendar: Boolean,
    isNew: Boolean,
    onDelete: () -> Unit,
) {
    // Remembered open state, so the menu stays open across recompositions; only the button sets it
    // true, while dismissal or any item click sets it false.
    var moreOpen by remember { mutableStateOf(false) }

    Box {
        // Bottom-right: "…" opens the more menu.
        IconButton(
            onClick = { moreOpen = true },
            modifier = Modifier.align(Alignment.BottomEnd),
        ) { Icon(Icons.Rounded.MoreHoriz, "more", tint = Drift.muted) }

        // Every item closes the menu before running its action.
        DropdownMenu(
            expanded = moreOpen,
            onDismissRequest = { moreOpen = false },
        ) {
            // The label follows the task state, so a null repeat shows "Repeat…" and any set value
            // shows "Change repeat…"; the estimate item below works the same way.
            DropdownMenuItem(
                text = { Text(if (editing.repeat == null) "Repeat…" else "Change repeat…") },
                onClick = { moreOpen = false; onAttr(Attr.Repeat) },
            )
            DropdownMenuItem(
                text = { Text(if (editing.estimateMin == null) "Estimate time…" else "Change estimate…") },
                onClick = { moreOpen = false; onAttr(Attr.Estimate) },
            )
            DropdownMenuItem(
                text = { Text("Comments") },
                onClick = { moreOpen = false; onAttr(Attr.Comments) },
            )
            // The move item is added only when a move callback is supplied, so a null onMove hides
            // it.
            onMove?.let { move -> DropdownMenuItem(
                text = { Text("Move to a list…") },
                onClick = { moreOpen = false; move() },
            ) }
            if (showCalendar) {
                DropdownMenuItem(
                    text = { Text("Add to calendar…") },
                    onClick = { moreOpen = false; onAttr(Attr.Calendar) },
                )
            }
            // Delete is left out while the task is new.
            if (!isNew) {
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = { moreOpen = false; onDelete() },
                )
            }
        }
    }
}

/*
 * Builds small Compose row controls: a tappable attribute chip, a track/stop toggle and a static
 * label pill, plus a formatter that turns milliseconds into hours and minutes. The controls keep
 * no state of their own apart from the remembered interaction source in TrackButton. Callers pass
 * in the tracking flag, the text and the click callbacks, and all colors come from Drift.
 */
// Formats a duration in milliseconds as "X h Y min", or "Y min" below one hour.
fun minutes(ms: Long): String { val m = ms / 60000; return (if (m >= 60) "${m / 60} h " else "") + "${m % 60} min" }

/**
 * Tappable chip that shows an icon next to a label and is announced to accessibility services as a
 * button.
 */
@Composable
private fun AttrChip(icon: ImageVector, text: String, tint: Color, onClick: () -> Unit) {
    Row(
        Modifier
            .heightIn(min = 32.dp)
            .background(Drift.fill, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text beside the icon already gives the
        // label.
        Icon(icon, null, modifier = Modifier.size(15.dp), tint = tint)
        Spacer(Modifier.width(6.dp))
        // When the tint is Drift.muted, only the icon is dimmed and the label uses Drift.text so
        // it stays readable; any other tint colors both the icon and the label.
        Text(text, style = MaterialTheme.typography.labelLarge, color = if (tint == Drift.muted) Drift.text else tint)
    }
}

// Track/stop button: wash background at rest, teal while tracking.
@Composable
private fun TrackButton(tracking: Boolean, minutes: Int, onClick: () -> Unit) {
    // remember keeps the same source across recompositions, and sharing it with bouncy and
    // clickable lets both react to the same presses.
    val interaction = remember { MutableInteractionSource() }
    // The start padding comes before clip and background, so the gap sits outside the colored
    // circle, and the horizontal padding comes after them, so it sits inside.
    Row(
        Modifier
            .padding(start = 12.dp)
            .bouncy(interaction)
            .clip(CircleShape)
            .background(if (tracking) Drift.teal else Drift.wash)
            .clickable(
                onClick = onClick, interactionSource = interaction, indication = ripple(),
                role = Role.Button, onClickLabel = if (tracking) "Stop tracking" else "Track time",
            )
            .heightIn(min = 40.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (tracking) Icons.Outlined.Stop else Icons.Outlined.PlayArrow, null,
            modifier = Modifier.size(18.dp), tint = if (tracking) Drift.onTeal else Drift.teal,
        )
        Spacer(Modifier.width(6.dp))
        // Here minutes is the Int parameter, which shadows the top-level formatter. If tracking is
        // false and minutes is 0 the label is "Track", if minutes is 25 it is dur(25), and while
        // tracking it is always "Stop".
        Text(
            if (tracking) "Stop" else if (minutes > 0) dur(minutes) else "Track",
            style = MaterialTheme.typography.labelLarge, color = if (tracking) Drift.onTeal else Drift.teal,
        )
    }
}

@Composable
fun PlainPill(text: String) {
    // Background comes before padding, so the fill covers the padding, and maxLines = 1 keeps the
    // pill to a single line.
    Text(text, maxLines = 1, color = Drift.muted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.background(Drift.fill, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
}

// Round badge showing the assignee's initial on the name's label color.
@Composable fun Avatar(name:String,size:Dp=18.dp)=Box(Modifier.size(size).background(labelColor(name),CircleShape).semantics{contentDescription="Assigned to $name"},Alignment.Center){Text(name.trim().take(1).uppercase(),style=MaterialTheme.typography.labelSmall,color=Color.White)}
