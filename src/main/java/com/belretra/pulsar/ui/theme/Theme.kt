/*
 * Builds the two concrete palettes and the theme composable that chooses one from the survival
 * flag, provides it through LocalPulsarPalette and maps it into a Material dark color scheme with
 * a small typography set. Screens may read either the Pulsar palette or MaterialTheme, and both
 * come from the same palette, so they switch together.
 */
package com.belretra.pulsar.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The default dark palette. */
val DarkPalette = PulsarPalette(
    survival = false,
    background = Color(0xFF05080F),
    panel = Color(0xE00E1826),
    panelAlt = Color(0xE6111C2A),
    line = Color(0xFF16232F),
    text = Color(0xFFF1F5F9),
    dim = Color(0xFF8A9AAB),
    accent = Color(0xFF38BDF8),
    mesh = Color(0xFF10B981),
    amber = Color(0xFFD9A441),
    danger = Color(0xFFE05A66),
)

/**
 * High-contrast survival palette: pure black ground, near-white text and
 * grey tones for the semantic colors.
 */
val SurvivalPalette = PulsarPalette(
    survival = true,
    background = Color(0xFF000000),
    panel = Color(0xFF0A0A0A),
    panelAlt = Color(0xFF141414),
    line = Color(0x33FFFFFF),
    text = Color(0xFFF2F2F2),
    dim = Color(0xFF8A8A8A),
    accent = Color(0xFFFFFFFF),
    mesh = Color(0xFFCFCFCF),
    amber = Color(0xFFBDBDBD),
    danger = Color(0xFFE0E0E0),
)

/**
 * Readers outside any PulsarTheme get DarkPalette; being static, a new provided value recomposes
 * everything under the provider instead of tracking individual reads.
 */
val LocalPulsarPalette: ProvidableCompositionLocal<PulsarPalette> = staticCompositionLocalOf { DarkPalette }

@Composable
fun PulsarTheme(survival: Boolean = false, content: @Composable () -> Unit) {
    val palette = if (survival) SurvivalPalette else DarkPalette
    // Both palettes are dark, so darkColorScheme serves each; onPrimary is fixed, and roles not
    // passed keep that function's defaults.
    val colors = darkColorScheme(
        primary = palette.accent,
        onPrimary = Color(0xFF08131F),
        secondary = palette.mesh,
        background = palette.background,
        onBackground = palette.text,
        surface = palette.panel,
        onSurface = palette.text,
        surfaceVariant = palette.panelAlt,
        onSurfaceVariant = palette.dim,
        outline = palette.line,
    )
    // The provider encloses MaterialTheme, so content sees the same palette through both routes.
    CompositionLocalProvider(LocalPulsarPalette provides palette) {
        // Only three text styles are replaced; every other style keeps Material's default.
        MaterialTheme(
            colorScheme = colors,
            typography = Typography(
                bodyMedium = bodyStyle,
                labelSmall = monoStyle,
                titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
            ),
            content = content,
        )
    }
}

/**
 * Declared after PulsarTheme, which is fine because top-level properties are initialized before
 * the composable can run.
 */
private val monoStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 12.sp,
)

private val bodyStyle = TextStyle(
    fontSize = 14.sp,
    lineHeight = 21.sp,
)
