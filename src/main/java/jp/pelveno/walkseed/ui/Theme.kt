/*
 * Builds one light and one dark Material 3 color scheme from the WalkSeedColors tokens, plus one
 * bold typography set. WalkSeedTheme installs one of those schemes, with that typography, through
 * MaterialTheme around the given content. The scheme is chosen on each call from useDarkTheme,
 * which falls back to the system dark-mode setting. Both schemes and the typography are private
 * top-level vals built once, so every theme call shares the same instances and callers can only
 * pick between them.
 */
package jp.pelveno.walkseed.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Material 3 の ColorScheme に WalkSeedColors を流し込む。
// 指定していない役割は Material の既定値のまま。

private val LightScheme: ColorScheme = lightColorScheme(
    primary               = WalkSeedColors.Ink,
    onPrimary             = WalkSeedColors.Paper,
    primaryContainer      = WalkSeedColors.Path,
    onPrimaryContainer    = WalkSeedColors.Paper,

    secondary             = WalkSeedColors.Path,
    onSecondary           = WalkSeedColors.Paper,
    secondaryContainer    = WalkSeedColors.PathSoft,
    onSecondaryContainer  = WalkSeedColors.PathDeep,

    tertiary              = WalkSeedColors.Coral,
    onTertiary            = WalkSeedColors.Paper,
    tertiaryContainer     = Color(0xFFFFE0D2),
    onTertiaryContainer   = WalkSeedColors.CoralDeep,

    background            = WalkSeedColors.Paper,
    onBackground          = WalkSeedColors.Ink,

    surface               = WalkSeedColors.Paper,
    onSurface             = WalkSeedColors.Ink,
    surfaceVariant        = WalkSeedColors.CreamSoft,
    onSurfaceVariant      = WalkSeedColors.InkSoft,

    error                 = Color(0xFFC2331E),
    onError               = WalkSeedColors.Paper,

    outline               = WalkSeedColors.Ink,
)

/**
 * The dark scheme reassigns tokens rather than dimming them: Path moves from secondary to primary,
 * Coral moves from tertiary to error, and CreamSoft fills tertiary, onSurfaceVariant and outline
 * at once, so editing CreamSoft shifts all three dark roles together.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary               = WalkSeedColors.Path,
    onPrimary             = WalkSeedColors.NightBg,
    primaryContainer      = WalkSeedColors.PathDeep,
    onPrimaryContainer    = WalkSeedColors.Cream,

    secondary             = WalkSeedColors.Sky,
    onSecondary           = WalkSeedColors.Cream,

    tertiary              = WalkSeedColors.CreamSoft,
    onTertiary            = WalkSeedColors.NightBg,

    background            = WalkSeedColors.NightBg,
    onBackground          = WalkSeedColors.Cream,

    surface               = WalkSeedColors.NightSurface,
    onSurface             = WalkSeedColors.Cream,
    surfaceVariant        = WalkSeedColors.NightSurface,
    onSurfaceVariant      = WalkSeedColors.CreamSoft,

    error                 = WalkSeedColors.Coral,
    onError               = WalkSeedColors.NightBg,

    outline               = WalkSeedColors.CreamSoft,
)

// タイポグラフィは太字・大きめを Material の役割に対応させる。
// displayLarge/headlineLarge/headlineMedium は Black、headlineSmall と titleLarge は ExtraBold、
// titleSmall は Black で字間を広げ、labelLarge は ExtraBold。
private val WalkSeedTypography = Typography(
    displayLarge = TextStyle(fontWeight = FontWeight.Black, fontSize = 60.sp, lineHeight = 60.sp, letterSpacing = (-1.0).sp),
    headlineLarge = TextStyle(fontWeight = FontWeight.Black, fontSize = 44.sp, lineHeight = 48.sp, letterSpacing = (-0.8).sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Black, fontSize = 32.sp, lineHeight = 36.sp, letterSpacing = (-0.5).sp),
    headlineSmall = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, letterSpacing = (-0.2).sp),
    titleLarge = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 20.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.Black, fontSize = 12.sp, letterSpacing = 2.0.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, letterSpacing = 0.3.sp),
)

/**
 * The default argument is evaluated in the caller's composition, so passing true or false
 * overrides the device setting; for example, false yields LightScheme even when the system is
 * dark.
 */
@Composable
fun WalkSeedTheme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only colorScheme and typography are passed, so shapes stay at Material's defaults; inside
    // content, MaterialTheme.colorScheme and MaterialTheme.typography resolve to the values chosen
    // here.
    MaterialTheme(
        colorScheme = if (useDarkTheme) DarkScheme else LightScheme,
        typography = WalkSeedTypography,
        content = content,
    )
}
