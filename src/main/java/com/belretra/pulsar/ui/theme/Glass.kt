/*
 * Defines the colors, shapes and gradient brushes of a translucent glass look, and the composables
 * that paint with them: a full-screen backdrop, bordered panels, horizontal strips and a
 * bottom-sheet dialog. GlassBackdrop, GlassPanel and GlassStrip read LocalPulsarPalette and, when
 * its survival flag is set, use flat fills from that palette in place of the gradients. GlassSheet
 * does not read the palette, so it always uses the glass brushes. The brushes are property
 * getters, so each read builds a new Brush. GlassPanel and GlassSheet share the same fill and
 * border brushes, so a change to the Glass panel or edge colors shows in both.
 */
package com.belretra.pulsar.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Color palette of the glass UI. */
object Glass {
    /**
     * The opaque base color painted under the backdrop glows; the panel and edge colors below
     * carry their own alpha.
     */
    val Bg = Color(0xFF05080F)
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

/** Shared corner shape for every glass surface. */
fun glassShape(corner: Dp = 20.dp): Shape = RoundedCornerShape(corner)

/** Border gradient reused by [GlassPanel]. */
val glassBorderBrush: Brush
    get() =
        Brush.verticalGradient(
            0f to Glass.EdgeTop,
            0.45f to Glass.EdgeMid,
            1f to Glass.EdgeBottom,
        )

/** Fill gradient reused by [GlassPanel]. */
val glassFillBrush: Brush
    get() = Brush.verticalGradient(0f to Glass.PanelTop, 1f to Glass.PanelBottom)

/**
 * App-wide backdrop: the glass background with soft radial glows, or a
 * plain black fill under the survival palette.
 */
@Composable
fun GlassBackdrop(modifier: Modifier = Modifier) {
    val p = LocalPulsarPalette.current
    if (p.survival) {
        // Inked-in theme: a pure-black base, nothing else.
        Box(modifier.fillMaxSize().background(Color.Black))
        // Returning here means the glass Box and its Canvas are never emitted, so this theme shows
        // no glows at all.
        return
    }
    Box(modifier.fillMaxSize().background(Glass.Bg)) {
        // Every center and radius is a fraction of the canvas width w and height h, so the glows
        // scale with the screen. For example, with w=400px and h=800px the sky glow is centered at
        // (344, 48) with radius 380, so it reaches past the left edge.
        Canvas(Modifier.fillMaxSize()) {
            // Each drawCircle passes the same center and radius to both the radial gradient and
            // the circle, so the gradient reaches transparent exactly at the circle's rim and
            // leaves no hard edge.
            val w = size.width
            val h = size.height
            // Sky glow, top-right.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Glass.Sky.copy(alpha = 0.075f), Color.Transparent),
                    center = Offset(w * 0.86f, h * 0.06f),
                    radius = w * 0.95f,
                ),
                radius = w * 0.95f,
                center = Offset(w * 0.86f, h * 0.06f),
            )
            // Faint cool blue glow, bottom-left.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF1D4ED8).copy(alpha = 0.06f), Color.Transparent),
                    center = Offset(w * 0.08f, h * 0.88f),
                    radius = w * 0.85f,
                ),
                radius = w * 0.85f,
                center = Offset(w * 0.08f, h * 0.88f),
            )
            // Neutral highlight, center.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.022f), Color.Transparent),
                    center = Offset(w * 0.5f, h * 0.3f),
                    radius = w * 0.7f,
                ),
                radius = w * 0.7f,
                center = Offset(w * 0.5f, h * 0.3f),
            )
        }
    }
}

/**
 * Bordered translucent surface: vertical translucent fill gradient + 1dp
 * border brush + a top inner-highlight line.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    corner: Dp = 20.dp,
    borderWidth: Dp = 1.dp,
    glow: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The survival checks below are made before glow is looked at, so glow has no effect in that
    // theme.
    val p = LocalPulsarPalette.current
    val shape = glassShape(corner)
    // Inked-in theme: flat surface + flat border, taking precedence over
    // any translucency or glow.
    val fill: Brush = if (p.survival) SolidColor(p.panel) else glassFillBrush
    val edge: Brush = if (p.survival) {
        SolidColor(p.line)
    } else if (glow) {
        Brush.verticalGradient(
            0f to Glass.Sky.copy(alpha = 0.42f),
            1f to Glass.Sky.copy(alpha = 0.06f),
        )
    } else {
        glassBorderBrush
    }
    // Order matters here: clip comes before background so the fill follows the rounded corners.
    // The border uses the same shape, and drawWithContent comes last so its line is drawn over the
    // children.
    Box(
        modifier = modifier
            .clip(shape)
            .background(fill)
            .border(borderWidth, edge, shape)
            .drawWithContent {
                // The children are drawn first so the highlight line lands on top of them.
                drawContent()
                // Top inner-highlight line, inset by the corner radius.
                val inset = corner.toPx()
                // The line sits 0.6dp down, just inside the 1dp border. It runs from inset to
                // width minus inset, and the gradient's startX and endX match those ends so both
                // fades finish at the corners. With a 20dp corner at density 2 on a 300px panel,
                // it spans x=40 to x=260 at y=1.2.
                val y = 0.6.dp.toPx()
                val hl = Brush.horizontalGradient(
                    0f to Color.Transparent,
                    0.10f to Color.White.copy(alpha = 0.16f),
                    0.50f to Color.White.copy(alpha = 0.22f),
                    0.90f to Color.White.copy(alpha = 0.16f),
                    1f to Color.Transparent,
                    startX = inset,
                    endX = size.width - inset,
                )
                drawLine(
                    brush = hl,
                    start = Offset(inset, y),
                    end = Offset(size.width - inset, y),
                    strokeWidth = 1f,
                )
            },
        content = content,
    )
}

/**
 * Strip variant: vertical gradient fill (stronger when [strong]), 1px
 * bottom divider, subtle inset top highlight.
 */
@Composable
fun GlassStrip(
    modifier: Modifier = Modifier,
    strong: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val p = LocalPulsarPalette.current
    // Inked-in theme: flat, opaque, ruled.
    val brush = if (p.survival) {
        // Two equal stops give a flat fill while keeping the value a Brush, like the other branch.
        Brush.verticalGradient(listOf(p.panel, p.panel))
    } else {
        // strong selects the more opaque pair of stops for both the top and the bottom color.
        Brush.verticalGradient(
            0f to Color(if (strong) 0xE60C1623 else 0xD90A121C),
            1f to Color(if (strong) 0xD9080F18 else 0xC0060B12),
        )
    }
    // The strip is not clipped, so it stays rectangular, unlike GlassPanel.
    Box(
        modifier = modifier
            .background(brush)
            .drawWithContent {
                drawContent()
                // Inset top highlight.
                val hl = Brush.horizontalGradient(
                    0f to Color.Transparent,
                    0.15f to Color.White.copy(alpha = 0.10f),
                    0.5f to Glass.Sky.copy(alpha = 0.22f),
                    0.85f to Color.White.copy(alpha = 0.10f),
                    1f to Color.Transparent,
                )
                // With no startX or endX given, the highlight gradient spans the full width,
                // matching the line from 0 to size.width.
                drawLine(hl, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f)
                // 1px bottom divider.
                drawLine(
                    color = Glass.Line.copy(alpha = 0.9f),
                    start = Offset(0f, size.height - 0.5f),
                    end = Offset(size.width, size.height - 0.5f),
                    strokeWidth = 1f,
                )
            },
        content = content,
    )
}

/**
 * Bottom sheet: scrim-dismissible, slides up over the scrim on enter.
 * The sheet height is capped at 86% of the screen with a scrollable body.
 */
@Composable
fun GlassSheet(
    onDismiss: () -> Unit,
    corner: Dp = 26.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Start hidden so the enter animation plays once the sheet is composed.
    var shown by remember { mutableStateOf(false) }
    // The effect runs after the first composition, so shown turns from false to true while the
    // sheet is already on screen, and AnimatedVisibility plays its enter transition.
    LaunchedEffect(Unit) { shown = true }

    // screenHeightDp is an integer count of dp, so the cap scales with it. For example, 800 gives
    // a maximum sheet height of 688dp.
    val screenH = LocalConfiguration.current.screenHeightDp
    // Turning off the platform default width lets the scrim Box span the whole window width
    // instead of a centered dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Scrim — dismiss on tap.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable { onDismiss() },
        ) {
            // slideInVertically { it } starts the sheet offset by its own full height, so it rises
            // from below the screen over 240ms while it fades in over 180ms.
            AnimatedVisibility(
                visible = shown,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(animationSpec = tween(240)) { it } +
                    fadeIn(animationSpec = tween(180), initialAlpha = 0f),
            ) {
                val sheetShape = RoundedCornerShape(topStart = corner, topEnd = corner)
                // heightIn comes before verticalScroll, so the body scrolls inside the capped
                // height instead of growing past it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = (screenH * 0.86f).dp)
                        .clip(sheetShape)
                        .background(glassFillBrush)
                        .border(1.dp, glassBorderBrush, sheetShape)
                        // Swallow taps so they don't reach the scrim.
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {}
                        .verticalScroll(rememberScrollState()),
                    content = content,
                )
            }
        }
    }
}

/**
 * Bubble vertical gradient.
 */
val skyGradientBrush: Brush
    get() =
        Brush.verticalGradient(0f to Glass.BubbleTop, 1f to Glass.BubbleBottom)

/**
 * Inner-glass top highlight: a translucent white fade from the top.
 */
val innerGlassBrush: Brush
    get() = Brush.verticalGradient(
        0f to Color(0x33FFFFFF),
        0.35f to Color(0x0AFFFFFF),
        1f to Color(0x00000000),
    )
