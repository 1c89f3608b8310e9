package com.belretra.pulsar.ui.theme

import androidx.compose.ui.graphics.Color

/** Color palette of the glass UI. */
object Glass {
    val Bg = Color(0xFF05080F)
    /**
     * Colors are ARGB, so the panel and edge colors are translucent and let the background show
     * through.
     */
    val PanelTop = Color(0xE00E1826)
    val PanelBottom = Color(0xD2070D15)
    val PanelAlt = Color(0xE6111C2A)
    val EdgeTop = Color(0x2EFFFFFF)
    val EdgeMid = Color(0x14FFFFFF)
    val EdgeBottom = Color(0x0A38BDF8)
    val Sky = Color(0xFF38BDF8)
    val BubbleTop = Color(0xFF46C4F7)
    val BubbleBottom = Color(0xFF0B5E93)
    val Gold = Color(0xFFFBBF24)
    val Line = Color(0xFF16232F)
}
