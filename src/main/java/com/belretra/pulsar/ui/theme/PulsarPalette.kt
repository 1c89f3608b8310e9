package com.belretra.pulsar.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A semantic palette that goes beyond Material's color scheme. Pulsar swaps
 * whole palettes based on state, e.g. [SurvivalPalette] instead of
 * [DarkPalette].
 *
 * Everything around the app reads colors through [LocalPulsarPalette], so
 * switching palettes takes a single CompositionLocalProvider override.
 */
data class PulsarPalette(
    /** True for the survival palette. */
    val survival: Boolean,
    val background: Color,
    /** Surface used behind cards/rows. */
    val panel: Color,
    /** Surface for cards sitting on [panel]. */
    val panelAlt: Color,
    /** Hairline dividers / outlines. */
    val line: Color,
    val text: Color,
    val dim: Color,
    val accent: Color,
    val mesh: Color,
    val amber: Color,
    val danger: Color,
) {
    /*
     * Other names the screens read; each one is a semantic color above, so a palette swap
     * changes them together.
     */
    val bg: Color get() = background
    val surfaceVariant: Color get() = panelAlt
    val outline: Color get() = line
    val textPrimary: Color get() = text
    val textSecondary: Color get() = dim
    val muted: Color get() = dim
    val cyan: Color get() = accent
    val green: Color get() = mesh
    val privacy: Color get() = mesh
    val warn: Color get() = amber
    val red: Color get() = danger
    val alert: Color get() = danger
}
