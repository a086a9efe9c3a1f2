/*
 * Builds the app's Compose theme by combining light and dark base palettes, a variable Chivo type
 * scale, and accent and wallpaper recoloring. DriftTheme picks a base palette from the theme mode
 * and recolors it with themed(). It stores the result on Drift, maps it onto Material color roles,
 * and reads the system animation scale as a reduced-motion flag. Content then runs inside
 * MaterialTheme, with LocalMotion carrying that flag. Base palettes are never changed; every call
 * derives a fresh copy.
 */
package com.tornerex.task.ui

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.tornerex.task.R
import com.tornerex.task.ThemeMode

// ── Base palettes; themed() applies the accent and wallpaper on top ──
val LightPalette = Palette(
    bg = Color(0xFFFFFFFF), paper = Color(0xFFFFFFFF), raised = Color(0xFFFFFFFF),
    text = Color(0xFF111414), muted = Color(0xFF6C6C70),
    faint = Color(0xFF737378), line = Color(0xFFD1D1D6),
    teal = Color(0xFF09747A), tealDark = Color(0xFF07585D),
    tealSoft = Color(0xFFCFE6E3), tealWash = Color(0xFFEEF6F5), onTeal = Color.White,
    Color(0xFFA83F66),
    amber = Color(0xFF8A5D0C),
    Color(0xFF2F8F62),
    danger = Color(0xFFD70015),
    dark = false,
    grouped = Color(0xFFF2F2F7), fill = Color(0xFFE5E5EA),
    blue = Color(0xFF007AFF), red = Color(0xFFFF3B30), indigo = Color(0xFF5856D6),
    orange = Color(0xFFFF9500), gray = Color(0xFF8E8E93), green = Color(0xFF34C759),
)

/**
 * Carries dark = true, so themed() takes accent.dark and the darker mixing and alpha values;
 * DriftTheme also reads the other palette's untinted teal for inversePrimary.
 */
val DarkPalette = Palette(
    bg = Color(0xFF000000), paper = Color(0xFF1C1C1E), raised = Color(0xFF2C2C2E),
    text = Color(0xFFF2F2F7), muted = Color(0xFFAEAEB2),
    faint = Color(0xFF8E8E93), line = Color(0xFF38383A),
    teal = Color(0xFF6FC3BA), tealDark = Color(0xFF9AD6CF),
    tealSoft = Color(0xFF2C4A46), tealWash = Color(0xFF17302D), onTeal = Color(0xFF062B2A),
    Color(0xFFE48AAB),
    amber = Color(0xFFE2B45E),
    Color(0xFF7FD1A6),
    danger = Color(0xFFFF6961),
    dark = true,
    grouped = Color(0xFF000000), fill = Color(0xFF1C1C1E),
    blue = Color(0xFF0A84FF), red = Color(0xFFFF453A), indigo = Color(0xFF5E5CE6),
    orange = Color(0xFFFF9F0A), gray = Color(0xFF8E8E93), green = Color(0xFF30D158),
)

/**
 * Outside DriftTheme the default reports motion as not reduced; being static, a new value
 * recomposes the whole provided subtree instead of only the readers.
 */
val LocalMotion = staticCompositionLocalOf { MotionPrefs(false) }

// ── Chivo variable font, one entry per weight in use ──
val Chivo = FontFamily(
    Font(R.font.chivo, FontWeight.Light,    variationSettings = FontVariation.Settings(FontVariation.weight(300))),
    Font(R.font.chivo, FontWeight.Normal,   variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.chivo, FontWeight(450),     variationSettings = FontVariation.Settings(FontVariation.weight(450))),
    Font(R.font.chivo, FontWeight.Medium,   variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.chivo, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.chivo, FontWeight(650),     variationSettings = FontVariation.Settings(FontVariation.weight(650))),
    Font(R.font.chivo, FontWeight.Bold,     variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.chivo, FontWeight.ExtraBold,variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    Font(R.font.chivo, FontWeight(850),     variationSettings = FontVariation.Settings(FontVariation.weight(850))),
    Font(R.font.chivo, FontWeight.Black,    variationSettings = FontVariation.Settings(FontVariation.weight(900))),
)

/** Material's own style for the role, switched to Chivo. */
private fun chivo(style: TextStyle): TextStyle = style.copy(fontFamily = Chivo)

/**
 * Sizes and tracking are in sp, so headlineLarge is 38sp text on a 44sp line at weight 900 with
 * -1.1sp spacing; every weight passed here (450 to 900) has a matching Chivo entry, so each maps
 * to an exact variation.
 */
private fun style(size: Int, line: Int, weight: Int, tracking: Double = 0.0): TextStyle =
    TextStyle(
        fontSize = size.sp,
        lineHeight = line.sp,
        fontWeight = FontWeight(weight),
        fontFamily = Chivo,
        letterSpacing = tracking.sp,
    )

/**
 * Used only for the display roles, which keep Material's default sizes and change only their font
 * family.
 */
private val base = Typography()
/**
 * All fifteen Material roles are set, so no role falls back to the default family.
 */
private val Scale = Typography(
    displaySmall    = chivo(base.displaySmall),
    displayMedium   = chivo(base.displayMedium),
    displayLarge    = chivo(base.displayLarge),
    headlineLarge   = style(38, 44, 900, -1.1),
    headlineMedium  = style(34, 40, 900, -1.0),
    headlineSmall   = style(22, 28, 800, -0.4),
    titleLarge      = style(18, 24, 800, -0.3),
    titleMedium     = style(17, 22, 700, -0.2),
    titleSmall      = style(13, 18, 700),
    bodyLarge       = style(17, 23, 450, -0.2),
    bodyMedium      = style(15, 20, 450, -0.1),
    bodySmall       = style(13, 18, 450),
    labelLarge      = style(15, 20, 650, -0.1),
    labelMedium     = style(13, 18, 500),
    labelSmall      = style(11, 13, 600, 0.1),
)

/** Tabular (fixed-width) figures, applied at the call site. */
val tabular = TextStyle(
    fontFeatureSettings = "tnum",
)

/**
 * Defaults give system-following mode, the MATCHA accent and the SOFT wallpaper.
 */
@Composable
fun DriftTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    accent: Accent = Accent.MATCHA,
    wallpaper: Wallpaper = Wallpaper.SOFT,
    content: @Composable () -> Unit,
) {
    // Only SYSTEM follows the device setting, and it recomposes when that setting changes.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Recomputed on every recomposition; with a non-plain wallpaper bg and paper come back
    // translucent, which is why the Material scheme below copies them back to alpha 1 for stock
    // surfaces.
    val palette = (if (dark) DarkPalette else LightPalette).themed(accent, wallpaper)
    // Assigned on every composition of this theme, before content runs.
    Drift.palette = palette
    // The context keys the remembered motion flag below.
    val context = LocalContext.current
    // Animations switched off in the system settings count as reduced motion.
    val reduceMotion = remember(context) {
        // A missing setting defaults to 1, and only an exact 0 counts as reduced, so a 0.5 scale
        // still animates; the value is read once per context.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) == 0f
    }

    // Material roles mapped onto the palette so stock components follow it.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = palette.teal,
        onPrimary = palette.onTeal,
        primaryContainer = palette.tealWash,
        onPrimaryContainer = palette.tealDark,
        inversePrimary = (if (dark) LightPalette else DarkPalette).teal,
        secondary = palette.tealDark,
        onSecondary = palette.onTeal,
        secondaryContainer = palette.tealSoft,
        onSecondaryContainer = palette.text,
        tertiary = palette.amber,
        background = palette.bg.copy(alpha = 1f),
        onBackground = palette.text,
        surface = palette.bg.copy(alpha = 1f),
        onSurface = palette.text,
        surfaceVariant = palette.tealWash,
        onSurfaceVariant = palette.muted,
        surfaceTint = palette.teal,
        inverseSurface = palette.text,
        inverseOnSurface = palette.bg,
        error = palette.danger,
        onError = palette.bg,
        outline = palette.faint,
        outlineVariant = palette.line,
        scrim = Color.Black,
        surfaceBright = palette.raised, surfaceDim = palette.bg.copy(alpha = 1f),
        surfaceContainerLowest = palette.paper.copy(alpha = 1f), surfaceContainerLow = palette.raised,
        surfaceContainer = palette.bg.copy(alpha = 1f), surfaceContainerHigh = palette.paper.copy(alpha = 1f),
        surfaceContainerHighest = palette.raised,
    )
    // MotionPrefs wraps the flag that LocalMotion readers receive inside content.
    CompositionLocalProvider(LocalMotion provides MotionPrefs(reduceMotion)) {
        // Content sees both the mapped scheme and the Chivo Scale.
        MaterialTheme(colorScheme = scheme, typography = Scale, content = content)
    }
}

/**
 * The palette recolored with [accent]: the teal roles take the accent, and unless [wallpaper]
 * is plain the backgrounds turn translucent or transparent so the wallpaper shows through.
 */
internal fun Palette.themed(accent: Accent, wallpaper: Wallpaper): Palette {
    // Chooses between the accent's light and dark values by this palette's own dark flag, so the
    // receiver must be the base palette for the active mode.
    val a = Color(if (dark) accent.dark else accent.light)
    // Every wallpaper except PLAIN makes the backgrounds see-through.
    val overWallpaper = wallpaper != Wallpaper.PLAIN
    // In light mode, for example, bg and paper keep their color but drop to 0.86 alpha.
    val paperAlpha = if (dark) 0.78f else 0.86f
    // Inside copy, bg still means the receiver's opaque bg, so the mixes blend toward the solid
    // color. In light mode tealSoft sits 78% of the way from the accent to bg, and tealWash sits
    // 92%. accentDeep always takes the accent's light value, whatever the mode.
    return copy(
        bg = if (overWallpaper) bg.copy(alpha = paperAlpha) else bg,
        paper = if (overWallpaper) paper.copy(alpha = paperAlpha) else paper,
        teal = a,
        tealDark = a,
        tealSoft = mix(a, bg, if (dark) 0.65f else 0.78f),
        tealWash = mix(a, bg, if (dark) 0.82f else 0.92f),
        onTeal = if (dark) Color(0xFF111414) else Color.White,
        fill = if (overWallpaper) fill.copy(alpha = 0.7f) else fill,
        page = if (overWallpaper) Color.Transparent else bg,
        pageGrouped = if (overWallpaper) Color.Transparent else grouped,
        accentDeep = Color(accent.light),
    )
}

/**
 * Interpolates each channel linearly, so t = 0 returns a, t = 1 returns b, and red 0.0 toward 1.0
 * at t = 0.78 gives 0.78; alpha is forced to 1 whatever the inputs carry.
 */
private fun mix(a: Color, b: Color, t: Float): Color =
    Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = 1f,
    )
