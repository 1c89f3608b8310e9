/*
 * Holds the app's monospace font family, which is the platform's generic monospace.
 */
package com.belretra.pulsar.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** Monospace font family. */
object PulsarFonts {
    val mono = FontFamily.Monospace
}
