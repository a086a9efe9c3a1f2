/*
 * Draws an animated mascot on a Compose Canvas, with its pose, face and small marks chosen by a
 * Mood value. One infinite linear clock runs from 0 to 1 every 24 seconds, and the wave and rise
 * helpers turn it into periodic sway, breathing and pulses. A blink coroutine, a spring-based mood
 * transition and a presence fade run as separate animations, and the Canvas block reads all of
 * them each frame. Drawing happens in 120-unit design coordinates under nested scale, translate,
 * rotate and squash transforms, and the face and dot helpers draw inside that same transform. When
 * reduced motion is on, the clock is null, every clock-driven offset stays at zero, and the other
 * animations snap to their end values.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.util.Locale

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

import kotlinx.coroutines.delay

/**
 * Sprig, the mascot, drawn with Compose vectors on a 120x120 grid.
 *
 * Reduced motion drops the idle loop, the blink and the mood transitions,
 * but keeps the per-mood face and marks visible.
 */

// One linear clock loop drives all idle motion.
private const val LOOP_MS = 24000
/**
 * Full turn in radians, so a t of 1 with one cycle makes exactly one sine period.
 */
private const val TAU = (Math.PI * 2).toFloat()

/** Sine wave with [cycles] full oscillations per loop, starting at phase [shift]. */
private fun wave(t: Float, cycles: Int, shift: Float = 0f): Float =
    sin((t * cycles + shift) * TAU)

/** Smooth rise 0 -> 1 with [cycles] loops per cycle, starts and ends at 0. */
private fun rise(t: Float, cycles: Int): Float =
    0.5f - 0.5f * cos(t * cycles * TAU)

/**
 * The Canvas is square because of size(size), and the design grid is mapped onto its width. The
 * accessibility label falls back to "Sprig, " followed by the lowercased mood name when
 * description is null.
 */
@Composable
fun Sprig(
    mood: Mood,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
    description: String? = null,
) {
    val motion = LocalMotion.current
    val reduced = motion.reduced

    // Infinite machinery only runs with motion allowed.
    val t = if (reduced) null else rememberInfiniteTransition(label = "sprig").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(LOOP_MS, easing = LinearEasing)),
        label = "clock",
    )

    // Blink every 3–6s; held open in reduced motion.
    val blink = remember { Animatable(1f) }
    // The effect restarts whenever reduced changes, which cancels a running blink loop. One blink
    // closes to 0.13 of full eye height in 70 ms and reopens in 120 ms, with a random wait of 3000
    // to 5999 ms between blinks.
    LaunchedEffect(reduced) {
        if (reduced) {
            blink.snapTo(1f)
        } else while (true) {
            delay(Random.nextLong(3000, 6000))
            blink.animateTo(0.13f, tween(70))
            blink.animateTo(1f, tween(120))
        }
    }

    // Mood posture eases between states with a springy settle; reduced
    // motion snaps.
    val moodT = updateTransition(mood, label = "mood")
    // One spec is shared by both mood-driven floats, so tilt and ear droop settle together.
    val moodSpec: @Composable Transition.Segment<Mood>.() -> FiniteAnimationSpec<Float> = {
        if (reduced) snap() else spring(dampingRatio = 0.7f, stiffness = 180f)
    }
    // Body tilt target in degrees for each mood, applied around the body centre at (60, 70).
    val tilt by moodT.animateFloat(transitionSpec = moodSpec, label = "tilt") {
        when (it) {
            Mood.CURIOUS -> -8f
            Mood.THINKING -> 5f
            Mood.LISTENING -> -5f
            Mood.RESTING -> 3f
            else -> 0f
        }
    }
    // Ear droop in degrees: a positive value turns both ears outward and down, and a negative
    // value raises them.
    val earDrop by moodT.animateFloat(transitionSpec = moodSpec, label = "droop") {
        when (it) {
            Mood.LISTENING, Mood.CELEBRATING -> -6f
            Mood.RESTING -> 7f
            Mood.INTERRUPTION -> 10f
            else -> 0f
        }
    }

    // Presence fades (zzz, thinking dots, listening arcs) settle on
    // transitions; reduced motion draws them at full strength immediately.
    val presence = remember { Animatable(1f) }
    // A plain array holds the last mood that was shown, so updating it never triggers
    // recomposition. On first composition it already equals mood, so the effect takes the snap
    // branch and presence stays at 1.
    val shown = remember { arrayOf(mood) }
    LaunchedEffect(mood, reduced) {
        if (mood != shown[0] && !reduced) {
            shown[0] = mood
            presence.snapTo(0f)
            presence.animateTo(1f, tween(260))
        } else {
            shown[0] = mood
            presence.snapTo(1f)
        }
    }

    // Sprig's palette: fixed hues per appearance.
    val dark = Drift.dark
    val body = Color(if (dark) 0xFF_1F3B38 else 0xFF_CFE8E3)
    val accent = Color(if (dark) 0xFF_6FC3BA else 0xFF_09747A)
    val leaf = Color(if (dark) 0xFF_4FAFA3 else 0xFF_2F9A8F)
    val ink = Color(if (dark) 0xFF_E8F2F0 else 0xFF_142423)

    // A single Path is remembered and reused for the eye arcs, the mouth and the Z mark. Each use
    // rewinds it first, otherwise strokes from earlier draws would pile up in it.
    val path = remember { Path() }
    Canvas(
        modifier
            .size(size)
            .semantics { this.contentDescription = description ?: "Sprig, ${mood.name.lowercase(Locale.ROOT)}" },
    ) {
        // Animated transforms are computed only while the loop runs.
        val now = t?.value ?: 0f
        val pres = presence.value
        val blinkAmount = blink.value
        val animTilt = tilt
        val animEarDrop = earDrop

        // These stay at zero under reduced motion, which leaves the body unsquashed, untilted and
        // in place.
        var breath = 0f
        var stretch = 0f
        var bobDy = 0f
        var tiltDeg = 0f
        var earSway = 0f
        if (t != null) {
            // Breathing uses rise, which peaks halfway through each cycle. Take the default case
            // at now 1/12: half of a 4 s period has passed, so breath is 0.018.
            breath = when (mood) {
                Mood.RESTING -> 0.03f * rise(now, 3)
                Mood.FOCUSING -> 0.035f * rise(now, 4)
                else -> 0.018f * rise(now, 6)
            }
            // An 8-cycle wave has a 3 s period in the 24 s loop. The amplitude gives the peak sway
            // in degrees, and INTERRUPTION holds still.
            tiltDeg = when (mood) {
                Mood.LISTENING -> 4f * wave(now, 16)
                Mood.RESTING -> 1f * wave(now, 3)
                Mood.INTERRUPTION -> 0f
                Mood.FOCUSING -> 1.5f * wave(now, 4)
                Mood.WELCOME -> 6f * wave(now, 12)
                else -> 3f * wave(now, 8)
            }
            // Celebrating: a short hop with a stretch and an ear wiggle in the
            // first quarter of every tenth of the loop.
            val phase = 10 * now % 1f
            // Parsed as (10 * now) % 1f. Example: at now 0.31 the phase is 0.1, so the hop is
            // sin(0.4π) ≈ 0.95, which lifts the body about 7.6 units and stretches it by about
            // 0.048.
            if (mood == Mood.CELEBRATING && phase < 0.25f) {
                val hop = sin(4 * phase * PI.toFloat())
                bobDy = hop * -8f
                stretch = 0.05f * hop
                earSway = hop * 12f * sin(phase * 12 * TAU)
            }
        }

        // Draw in 120-unit design coordinates.
        val u = this.size.width / 120f
        scale(u, u, pivot = Offset.Zero) {
            // RESTING sinks by 1.5 units as presence fades in. The celebrating hop adds a negative
            // offset, which moves the body up.
            translate(0f, (if (mood == Mood.RESTING) pres * 1.5f else 0f) + bobDy) {
                rotate(animTilt, pivot = Offset(60f, 70f)) {
                    // Squash & stretch: scale pivots at the base, the
                    // horizontal scale compensates so the silhouette keeps its
                    // volume; a settling mood starts slightly squashed.
                    val settle = 1f - pres
                    // Pivot y 104 is the bottom edge of the body (34 + 70), so the base stays
                    // planted. Example: with breath 0.018 and presence settled, sx is 0.991 and sy
                    // is 1.018.
                    val sx = 1f - 0.5f * breath + 0.04f * settle
                    val sy = breath + 1f + stretch - settle * 0.06f
                    withTransform({ scale(sx, sy, pivot = Offset(60f, 70f + 34f)) }) {
                        drawRoundRect(
                            body, Offset(22f, 34f), Size(76f, 70f), CornerRadius(34f),
                        )

                        // Outline, stem, then two ears of different size and
                        // color, tilted by sway, droop and the celebrating wiggle.
                        drawRoundRect(
                            color = accent,
                            topLeft = Offset(22f, 34f),
                            size = Size(76f, 70f),
                            cornerRadius = CornerRadius(34f),
                            style = OUTLINE,
                        )
                        drawLine(
                            accent, Offset(60f, 34f), Offset(60f, 21f), 3f, StrokeCap.Round,
                        )

                        // Both ears share tiltDeg, but droop and wiggle are added with opposite
                        // signs, so the ears open and close symmetrically around their own pivots.
                        rotate(tiltDeg - 30f - animEarDrop - earSway, Offset(51f, 18f)) {
                            drawOval(accent, Offset(42f, 13f), Size(18f, 10f))
                        }
                        rotate(tiltDeg + 25f + animEarDrop + earSway, Offset(69f, 15f)) {
                            drawOval(leaf, Offset(59f, 9.5f), Size(20f, 11f))
                        }

                        // Face. Everything below rides the same scale as the body.
                        val faceInk = ink.copy(alpha = pres)
                        // The face fades in with presence through its alpha, while the body
                        // colours stay opaque.
                        face(mood, faceInk, blinkAmount, path)

                        // ---- Mood marks (thinking dots / listening arcs / zzz) ----
                        when (mood) {
                            Mood.THINKING -> {
                                // The index staggers each dot's phase, so the glow ripples outward
                                // from the body.
                                dot(accent, 88f, 30f, 2f, 0, now, t != null, pres)
                                dot(accent, 95f, 24f, 2.5f, 1, now, t != null, pres)
                                dot(accent, 102f, 18f, 3f, 2, now, t != null, pres)
                            }
                            Mood.LISTENING -> {
                                // amp runs from 0 to 0.65. The inner arc's alpha factor goes from
                                // 0.35 to 1 while the outer arc's goes from 1 to 0.35, so the two
                                // arcs alternate. Without the clock the inner arc is full and the
                                // outer one is faint.
                                val wave = if (t != null) rise(now, 16) else 1f
                                val amp = 0.65f * wave
                                drawArc(accent.copy(alpha = pres * (0.35f + amp)), -35f, 70f, false, Offset(80f, 48f), Size(24f, 24f), style = STROKE)
                                drawArc(accent.copy(alpha = pres * (1f - amp)), -35f, 70f, false, Offset(74f, 42f), Size(36f, 36f), style = STROKE)
                            }
                            Mood.RESTING -> {
                                // Zzz mark: one Z stroke drifting up and out,
                                // fading as it rises.
                                val head = if (t != null) (now * 5) % 1f else 0f
                                path.rewind()
                                path.moveTo(86f + 4f * head, 26f - 7f * head)
                                path.relativeLineTo(8f, 0f)
                                path.relativeLineTo(-8f, 8f)
                                path.relativeLineTo(8f, 0f)
                                drawPath(path, accent.copy(alpha = pres * (1f - 0.85f * head)), style = STROKE)
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }
    }
}

private fun DrawScope.dot(
    color: Color, x: Float, y: Float, r: Float, index: Int, now: Float, animated: Boolean, pres: Float,
) {
    // Negative half-waves are clamped to 0, so each dot rests dim and low for half its cycle.
    // Alpha ranges over 0.45 to 1 of pres, and the lift goes up to 2.5 units.
    val glow = if (animated) wave(now, 16, index * -0.16f).coerceAtLeast(0f) else 1f
    drawCircle(
        color = color.copy(alpha = pres * (0.45f + 0.55f * glow)),
        radius = r,
        center = Offset(x, y - (if (animated) 2.5f * glow else 0f)),
    )
}

/**
 * Draws in the caller's design coordinates. The path p is rewound before each use.
 */
private fun DrawScope.face(
    mood: Mood, ink: Color, blink: Float, p: Path,
) {
    // Horizontal centres of the left and right eyes.
    val lx = 47f
    val rx = 73f

    // Eye arc: happy ^ when [up], otherwise a soft downward closed eye.
    fun arc(x: Float, up: Boolean) {
        p.rewind()
        val y = if (up) 69f else 67f
        p.moveTo(x - 5f, y)
        p.quadraticTo(x, if (up) 62f else 71f, x + 5f, y)
        drawPath(p, ink, style = EYE)
    }

    // ---- Eyes ----
    when (mood) {
        // Closed eyes: soft downward arcs.
        Mood.RESTING, Mood.FOCUSING -> {
            arc(lx, false); arc(rx, false)
        }
        // Celebrating: ^ happy arcs.
        Mood.CELEBRATING -> {
            arc(lx, true); arc(rx, true)
        }
        else -> {
            // Ellipses that blink vertically. Curious and thinking look up,
            // thinking also looks aside; recovering keeps them half closed.
            val ry = if (mood == Mood.RECOVERING) 3f else 6f * blink
            // THINKING moves both eyes 2 units right, and the row offset raises them 2 units.
            val lift = if (mood == Mood.THINKING) 2f else 0f
            // Subtracting ry keeps each oval centred at y 66, or 64 when looking up. Example:
            // blink 1 gives ry 6, so the oval spans y 60 to 72.
            val rowY = (if (mood == Mood.CURIOUS || mood == Mood.THINKING) -2f else 0f) + 66f - ry
            drawOval(ink, Offset(lx + lift - 4.5f, rowY), Size(9f, ry * 2))
            drawOval(ink, Offset(rx + lift - 4.5f, rowY), Size(9f, ry * 2))
        }
    }

    // ---- Mouth ----
    when (mood) {
        // A shallow smile from x 55 to 65, dipping toward y 84 through its control point.
        Mood.LISTENING, Mood.CELEBRATING, Mood.WELCOME, Mood.RECOVERING -> { p.rewind(); p.moveTo(55f, 80f); p.quadraticTo(60f, 84f, 65f, 80f); drawPath(p, ink, style = MOUTH) }
        Mood.INTERRUPTION -> drawLine(ink, Offset(56f, 81f), Offset(64f, 81f), 2.5f, StrokeCap.Round)
        else -> Unit
    }
}

/**
 * Stroke widths are in design units and get scaled by the canvas factor along with the shapes.
 */
private val OUTLINE = Stroke(3f)
private val EYE = Stroke(3f, cap = StrokeCap.Round)
private val MOUTH = Stroke(2.5f, cap = StrokeCap.Round)
private val STROKE = Stroke(2.2f, cap = StrokeCap.Round)
