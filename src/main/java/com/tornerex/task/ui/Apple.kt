/*
 * Shared Compose building blocks that every screen assembles its UI from. They cover a colour per
 * task list, grouped-list rows and containers, back and toolbar buttons, a bottom command bar, the
 * snackbar host, a press-scale spring, the add pill and the full-screen wallpaper backdrop.
 * Colours come from `Drift` on each read, and the spring checks `LocalMotion` for reduced motion.
 * Rows placed inside `Grouped` draw their own `Hairline` dividers, inset so the line starts under
 * the label. `Backdrop` sits behind all content and decodes its photo on the IO dispatcher,
 * reloading it only when `photoVersion` changes.
 */
package com.tornerex.task.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.tornerex.task.TaskList

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Accent used for badges. */
val badgeTeal get() = Drift.accentDeep

/** Each list's hue. */
fun listColor(l: TaskList): Color = when (l) {
    // The `when` covers every `TaskList` constant with no else branch, so adding a list fails to
    // compile until it gets a hue. `TODAY` reads `Drift.accentDeep` on each call instead of using
    // a fixed ARGB value.
    TaskList.INBOX -> Color(0xFF8B5CF6)
    TaskList.TODAY -> Drift.accentDeep
    TaskList.UPCOMING -> Color(0xFFEC4899)
    TaskList.ANYTIME -> Color(0xFF3B82F6)
    TaskList.SOMEDAY -> Color(0xFFF59E0B)
    TaskList.LOGBOOK -> Color(0xFF64748B)
}

/** Each list's glyph, drawn on its [listColor]. */
fun listIcon(l: TaskList): ImageVector = when (l) {
    TaskList.INBOX -> Icons.Outlined.Inbox
    TaskList.TODAY -> Icons.Outlined.WbSunny
    TaskList.UPCOMING -> Icons.Outlined.CalendarMonth
    TaskList.ANYTIME -> Icons.Outlined.Layers
    TaskList.SOMEDAY -> Icons.Outlined.HourglassEmpty
    TaskList.LOGBOOK -> Icons.Outlined.TaskAlt
}

/** Glyphs the screens name by their Hugeicons names, drawn with the Material set. */
object HugeIcons {
    val SparklingAi = Icons.Outlined.AutoAwesome
    val Check = Icons.Outlined.Check
}

/* ───────────────────────── Grouped-list primitives ─────────────────────────
 * Low-level rows the screens assemble custom layouts from. */

@Composable
fun Hairline(modifier: Modifier = Modifier, start: Dp = 0.dp) {
    // One physical pixel, whatever the screen density.
    val px = with(LocalDensity.current) { 1f.toDp() }
    // `fillMaxWidth` comes before `padding(start)`, so the line is shortened at its leading edge
    // only. At density 2.75, for example, `px` is about 0.36dp.
    Box(
        modifier.fillMaxWidth()
            .padding(start = start)
            .height(px)
            .background(Drift.line)
    )
}

/** Solid colored badge holding a white glyph. */
@Composable
fun Badge(icon: ImageVector, color: Color, size: Dp = 30.dp, filled: Boolean = true) {
    // Filled is a full circle; otherwise the corner radius is 24% of the size, so a 30dp badge
    // gets 7.2dp corners.
    Box(
        Modifier.size(size).background(
            color, if (filled) CircleShape else RoundedCornerShape(size * 0.24f)
        ),
        contentAlignment = Alignment.Center
    ) {
        // The glyph is 58% of the badge, which is 17.4dp at the default 30dp. It has no content
        // description, so callers must label the row that holds it.
        Icon(icon, null, Modifier.size(size * 0.58f), tint = Color.White)
    }
}

@Composable
fun Grouped(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding is applied before clip and background, so the 16dp side margins stay outside the
    // rounded paper card. Clip comes before background so both the fill and the children get the
    // 22dp corners.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Drift.paper),
        content = content
    )
}

@Composable
fun GroupTitle(text: String, modifier: Modifier = Modifier) {
    // The `heading()` semantics let screen-reader users jump between group titles.
    Text(
        text,
        modifier
            .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 10.dp)
            .semantics { heading() },
        color = Drift.text,
        style = MaterialTheme.typography.headlineSmall
    )
}

/** Label over a section of a plain list, inset like the list's rows. */
@Composable
fun SectionLabel(text: String) {
    SectionHeader(text, Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp))
}

/** One row: optional leading glyph, label, optional trailing value, a check
 *  when selected and an optional chevron. */
@Composable
fun GroupRow(
    label: String,
    onClick: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    trailing: String? = null,
    chevron: Boolean = false,
    selected: Boolean = false,
    divider: Boolean = true,
    tint: Color = Drift.text,
    modifier: Modifier = Modifier
) {
    // Click and selected semantics sit on the `Column`, so the divider belongs to the same touch
    // target. The check mark is also exposed to accessibility as selection state, not only drawn.
    Column(modifier
        .semantics { this.selected = selected }
        .clickable(role = Role.Button, onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp)
                .padding(start = 16.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon?.let {
                // The icon slot is always 30dp wide plus a 14dp gap, whatever the glyph's own
                // size. Together with the 16dp start padding, this puts the label at 60dp.
                Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { it() }
                Spacer(Modifier.width(14.dp))
            }
            // `weight(1f)` lets the label take the leftover width, pushing trailing text, the
            // check and the chevron to the end.
            Text(label, Modifier.weight(1f), color = tint, maxLines = 1,
                style = MaterialTheme.typography.bodyLarge)
            trailing?.let {
                Text(it, color = Drift.muted, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            }
            if (selected) Icon(Icons.Outlined.Check, null,
                Modifier.padding(start = 8.dp).size(20.dp), tint = Drift.teal)
            if (chevron) Icon(Icons.Outlined.ChevronRight, null,
                Modifier.padding(start = 4.dp).size(20.dp), tint = Drift.faint)
        }
        // The 60dp inset is 16 + 30 + 14, so the divider lines up with the label. Without an icon,
        // 16dp matches the row's start padding.
        if (divider) Hairline(start = if (icon != null) 60.dp else 16.dp)
    }
}

/** Back button styled as a chevron + the previous screen's name. */
@Composable
fun BackLabel(label: String, onClick: () -> Unit) {
    // Clip comes before `clickable`, so the ripple has rounded corners. Padding comes after it, so
    // the padded area stays inside the touch target. TalkBack announces the action as "Back to"
    // plus the label.
    Row(
        Modifier.heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClickLabel = "Back to $label", role = Role.Button, onClick = onClick)
            .padding(start = 8.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBackIos, null, Modifier.size(20.dp),
            tint = Drift.teal)
        Text(label, color = Drift.teal, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Bottom command bar with a hairline on top. */
@Composable
fun BottomActions(
    left: @Composable () -> Unit,
    right: (@Composable () -> Unit)? = null,
    background: Color = Drift.bg
) {
    // The background is on the `Column`, while the navigation-bar inset padding is on the inner
    // `Row`. So the colour runs under the system bar but the buttons stay above it.
    Column(Modifier.background(background)) {
        Hairline()
        Row(
            Modifier.fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            left()
            // The weighted spacer pins `right` to the end edge. When `right` is null, `left`
            // simply sits at the start.
            Spacer(Modifier.weight(1f))
            right?.invoke()
        }
    }
}

/** Teal toolbar button with an optional leading icon. */
@Composable
fun ToolbarAction(
    text: String, onClick: () -> Unit, icon: ImageVector? = null,
    bold: Boolean = false
) {
    // As in `BackLabel`, padding comes after `clickable`, so the whole 48dp-high pill, including
    // its padding, responds to taps.
    Row(
        Modifier.heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let {
            Icon(it, null, Modifier.size(26.dp), tint = Drift.teal)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = Drift.teal,
            style = if (bold) MaterialTheme.typography.titleMedium
                    else MaterialTheme.typography.bodyLarge)
    }
}

/** Snackbar host shared by the app's screens. */
@Composable
fun AppSnackbarHost(host: SnackbarHostState) {
    // Each queued message is drawn with the stock Material3 `Snackbar`.
    SnackbarHost(host) { data -> Snackbar(data) }
}

/* ───────────────────────── Playful detail ───────────────────────── */

/** Press-scale spring, opt-in per element. Under reduced motion the element
 *  stays at full scale; scaling through graphicsLayer never changes the
 *  measured size. */
fun Modifier.bouncy(source: MutableInteractionSource, pressedScale: Float = 0.95f) =
    composed {
        // `composed` gives each element its own press and animation state. `source` must be the
        // same interaction source passed to that element's `clickable`, or `pressed` never turns
        // true.
        val pressed by source.collectIsPressedAsState()
        val reduced = LocalMotion.current.reduced
        // Under reduced motion the target is always 1, so no spring runs. A damping ratio of 0.45
        // is below 1, so the release overshoots slightly before it settles.
        val s by animateFloatAsState(
            if (pressed && !reduced) pressedScale else 1f,
            spring(0.45f, 700f), label = "press"
        )
        graphicsLayer { scaleX = s; scaleY = s }
    }

/** Teal add pill with a tinted glow, bouncy on press. The glyph is
 *  decorative; the label is the accessible name. */
@Composable
fun NewPill(text: String, onClick: () -> Unit) {
    // This one remembered source feeds both `bouncy` and `clickable`, which links the press to the
    // scale.
    val source = remember { MutableInteractionSource() }
    val teal = Drift.teal
    // `bouncy` comes first, so the shadow, gradient and ripple all scale together. The shadow is
    // placed before the clip so it is not cut off. `clickable` comes before `heightIn` and
    // `padding`, so the whole 58dp pill is the touch target. The gradient runs from teal to teal
    // mixed 22% toward white.
    Row(
        Modifier.bouncy(source, pressedScale = 0.92f)
            .shadow(18.dp, CircleShape, ambientColor = teal, spotColor = teal)
            .clip(CircleShape)
            .background(
                Brush.horizontalGradient(listOf(teal, lerp(teal, Color.White, 0.22f)))
            )
            .clickable(
                interactionSource = source, indication = ripple(),
                role = Role.Button, onClick = onClick
            )
            .heightIn(min = 58.dp)
            .padding(horizontal = 26.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.Add, null, Modifier.size(24.dp), tint = Drift.onTeal)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Drift.onTeal, style = MaterialTheme.typography.titleMedium)
    }
}

/** Full-screen wallpaper behind the app, with a scrim so content stays legible.
 *  Photo walls load off the main thread. */
@Composable
fun Backdrop(wallpaper: Wallpaper, photo: File, photoVersion: Int) {
    val bg = Drift.grouped
    // This is the default veil: 50% black under the dark theme and 28% white under the light one.
    val scrim = if (Drift.dark) Color.Black.copy(0.50f) else Color.White.copy(0.28f)
    Box(Modifier.fillMaxSize().background(bg)) {
        when (wallpaper) {
            // `PLAIN` shows only the `Drift.grouped` fill.
            Wallpaper.PLAIN -> {}
            // The soft gradient ends at `bg`, so it blends into the fill at the bottom and needs
            // no scrim.
            Wallpaper.SOFT -> Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Drift.tealSoft, 0.45f to Drift.wash, 1f to bg
                    )
                )
            )
            Wallpaper.PHOTO -> {
                // `photoVersion` is the only restart key, so changing `photo` alone does not
                // reload the image. The state is remembered across restarts, so the previous
                // bitmap stays on screen until the new decode finishes. It starts as null, so
                // nothing is drawn at first.
                val img = produceState<ImageBitmap?>(
                    null, photoVersion
                ) {
                    // `BitmapFactory.decodeFile` returns null for a missing or undecodable file,
                    // which leaves `img` null and shows only the fill and the scrim.
                    value = withContext(Dispatchers.IO) {
                        BitmapFactory.decodeFile(photo.path)?.asImageBitmap()
                    }
                }.value
                img?.let {
                    Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // The scrim is drawn even before the photo loads, so content keeps the same
                // contrast throughout.
                Box(Modifier.fillMaxSize().background(scrim))
            }
            else -> {
                // Gradient from the wallpaper's colour stops, then a scrim over it.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.linearGradient(wallpaper.stops.map { Color(it) })
                    )
                )
                // `MIDNIGHT` under the dark theme, and any other gradient wall under the light
                // theme, falls through to the base scrim. For example, `MIDNIGHT` in dark mode
                // gets 50% black.
                val wallScrim = when {
                    // Midnight under the light theme gets a light veil.
                    wallpaper == Wallpaper.MIDNIGHT && !Drift.dark -> Color.White.copy(0.55f)
                    // Other walls under the dark theme are dimmed so content reads.
                    wallpaper != Wallpaper.MIDNIGHT && Drift.dark -> Color.Black.copy(0.62f)
                    else -> scrim
                }
                Box(Modifier.fillMaxSize().background(wallScrim))
            }
        }
    }
}
