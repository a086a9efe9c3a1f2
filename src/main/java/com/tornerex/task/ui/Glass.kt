/*
 * Builds the app's flat pane look and the controls that reuse it. `Modifier.glass` paints a
 * clipped paper fill, an optional tint wash and a hairline border. `GlassCard`, `GlassButton` and
 * `GlassSegmented` stack their own layout and input on top of that modifier, and `GlassChip` in
 * turn wraps `GlassButton`. `frosted` configures a haze effect so blurred surfaces match the same
 * paper colour. Colours come from `Drift`, and press animation follows the reduced-motion flag in
 * `LocalMotion`.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeEffectScope
import dev.chrisbanes.haze.HazeTint
import kotlin.math.abs

/**
 * Eight-dp corners, used by chips and by both the track and the indicator of the segmented
 * control.
 */
val Pill = RoundedCornerShape(8.dp)
val CardShape = RoundedCornerShape(16.dp)

/**
 * Fills all available space with the plain background colour and draws nothing else.
 */
@Composable
fun Aurora(modifier: Modifier = Modifier) {
    // Flat ink canvas. No gradient blobs, no decorative motion.
    Box(modifier.fillMaxSize().background(Drift.bg))
}

/** The system's surface treatment: a hairline-bordered pane. */
fun Modifier.glass(
    shape: Shape = CardShape,
    tint: Color = Color.White,
    strength: Float = 1f,
): Modifier {
    // Color.White works as a marker for an untinted pane: it gets no wash and the standard line
    // border, and `strength` is ignored. For any other tint at strength 1.8, the wash alpha is
    // 0.162 and the border alpha 0.396; at strength 4 both hit their caps of 0.32 and 0.7.
    val plain = tint == Color.White
    // Clipping comes first so the fill and wash stay inside the shape, and the tint wash is
    // layered over the opaque paper.
    return this
        .clip(shape)
        .background(Drift.paper)
        .then(if (plain) Modifier else Modifier.background(tint.copy(alpha = (0.09f * strength).coerceAtMost(0.32f))))
        .border(1.dp, if (plain) Drift.line else tint.copy(alpha = (0.22f * strength).coerceAtMost(0.7f)), shape)
}

/** Hazed surface; matches [glass]'s pane. */
fun HazeEffectScope.frosted() {
    // Blurs 24 dp over the base colour and tints with paper at 0.78 alpha, with noise turned off.
    backgroundColor = Drift.bg
    blurRadius = 24.dp
    tints = listOf(HazeTint(Drift.paper.copy(alpha = 0.78f)))
    noiseFactor = 0f
}

/** Pane container with generous padding. Not itself clickable — glass stays passive. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = CardShape,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after `glass`, so the 20 dp inset sits inside the border.
    Column(modifier.glass(shape).padding(20.dp), content = content)
}

/** Section pane of a settings-like screen, full width; [padding] dp inside (0 for edge rows). */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Int = 18,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth().glass().padding(padding.dp), content = content)
}

/** Title at the top of a [Card], marked as a heading. */
@Composable
fun CardTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 8.dp).semantics { heading() },
        color = Drift.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** Pressable glass surface. Tint highlights the pane; press gives subtle feedback. */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    tint: Color = Color.White,
    strength: Float = 1f,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same source feeds the clickable and the pressed-state read below, so the press scale
    // tracks real touches.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val reduced = LocalMotion.current.reduced
    // Scales to 0.96 while pressed, unless reduced motion is on; the 0.6 damping gives a small
    // bounce on release.
    val press by animateFloatAsState(
        if (pressed && !reduced) 0.96f else 1f,
        spring(dampingRatio = 0.6f, stiffness = 800f), label = "press",
    )
    // The graphics layer sits outside `glass`, so both the scale and the 0.4 disabled alpha apply
    // to the pane and its content together. The indication is null, so this scale is the only
    // press feedback.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = press; scaleY = press; alpha = if (enabled) 1f else 0.4f }
            .glass(shape, tint, strength)
            .clickable(interactionSource = src, indication = null, enabled = enabled,
                role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** The main action: a solid accent pill. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = Pill,
        colors = ButtonDefaults.buttonColors(containerColor = Drift.teal, contentColor = Drift.onTeal),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** A secondary action: a plain glass pill with the label in [color]. */
@Composable
fun QuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Drift.teal,
) {
    GlassButton(onClick, modifier.heightIn(min = 48.dp), shape = Pill, enabled = enabled) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A setting that is on or off: title, optional muted body, and a switch; the whole row toggles. */
@Composable
fun ToggleRow(
    title: String,
    body: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .padding(vertical = 8.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = Drift.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (body != null) Text(body, color = Drift.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // The row carries the toggle, so the switch itself takes no input.
        Switch(
            checked = checked, onCheckedChange = null, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = Drift.teal, checkedThumbColor = Drift.onTeal),
        )
    }
}

/** Screen header: uppercase kicker above, tight title, closed with a teal period. */
@Composable
fun ScreenTitle(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(
            subtitle.uppercase(),
            color = Drift.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            letterSpacing = 2.sp,
        )
        // The title is followed by a period drawn in teal.
        Text(
            buildAnnotatedString {
                append(title)
                withStyle(SpanStyle(color = Drift.teal)) { append(".") }
            },
            color = Drift.text, fontSize = 40.sp, fontWeight = FontWeight(650),
            letterSpacing = (-2).sp,
        )
    }
}

/** Glass filter chip; selection tints the pane with the accent color (default: tealDark). */
@Composable
fun GlassChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Drift.tealDark,
    enabled: Boolean = true,
) {
    // A selected chip uses the accent tint at strength 1.8. An unselected chip passes White, which
    // takes the plain branch of `glass`, so its 0.7 strength has no visible effect.
    GlassButton(
        onClick = onClick, modifier = modifier.minimumInteractiveComponentSize()
            .semantics { this.selected = selected },
        shape = Pill, tint = if (selected) tint else Color.White,
        strength = if (selected) 1.8f else 0.7f, enabled = enabled,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = if (selected) Drift.text else Drift.muted,
            fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Blob-style segmented control: the selection is a glass pill that slides with a
 * spring and stretches mid-flight (liquid feel). [options.size] must be constant.
 */
@Composable
fun GlassSegmented(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier.fillMaxWidth().height(48.dp).glass(Pill, strength = 0.7f).padding(4.dp),
    ) {
        // Constraints here are measured inside the 4 dp padding. For example, with 292 dp of
        // content and four options, each segment is 73 dp wide, and selecting index 2 targets 146
        // dp.
        val segment = maxWidth / options.size
        val target = segment * selected
        val offset by animateDpAsState(
            target, spring(dampingRatio = 0.68f, stiffness = 380f), label = "segment",
        )
        // Blob feel: stretch along travel, released by the spring.
        val travel = abs((target - offset).value) / segment.value
        val stretch = 1f + 0.35f * travel.coerceAtMost(1f)
        // The indicator is emitted before the Row, so labels draw on top of it. `scaleX` stretches
        // it around its own centre.
        Box(
            Modifier
                .offset(x = offset)
                .width(segment)
                .fillMaxHeight()
                .graphicsLayer { scaleX = stretch }
                .glass(Pill, Drift.tealDark, 1.8f),
        )
        Row(Modifier.fillMaxSize()) {
            options.forEachIndexed { i, label ->
                val isSelected = i == selected
                // The remember call is tied to its position in the loop, which is why the option
                // count must stay constant between compositions.
                val src = remember { MutableInteractionSource() }
                // `weight(1f)` gives every label the same width as `segment`, so each tap target
                // lines up with where the indicator lands.
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .semantics { this.selected = isSelected }
                        .clickable(interactionSource = src, indication = null, role = Role.Tab) { onSelect(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (isSelected) Drift.text else Drift.muted,
                        fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/** Small section label, uppercased and marked as a heading. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier, color: Color = Drift.muted) {
    // The heading semantics let accessibility services navigate between sections.
    Text(
        text.uppercase(),
        modifier = modifier.padding(top = 10.dp, bottom = 2.dp)
            .semantics { heading() },
        color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 2.sp,
    )
}

/**
 * Full-width card with a title and a muted body beneath it, 6 dp apart.
 */
@Composable
fun EmptyCard(title: String, body: String, modifier: Modifier = Modifier) {
    GlassCard(modifier.fillMaxWidth()) {
        Text(title, color = Drift.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = Drift.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
