/*
 * Shows a timed, tap-dismissible splash screen: a full-screen Canvas draws a grid, radar, pulsing
 * logo bitmap, two dots orbiting a figure-eight, sparks and corner brackets, and a bottom
 * dashboard shows a pulse trace, fixed labels and a boot bar. PulsarSplashScreen owns every timer
 * and animation value and passes plain floats down to the DrawScope helpers and SplashDashboard,
 * which keep no state of their own. Exit runs in a set order: after SPLASH_HOLD_MS or a tap,
 * exiting becomes true, fade animates from 1 to 0 over SPLASH_FADE_MS, and onFinished is then
 * called. Every layer except the grid multiplies its alpha by fade, so the screen dims out as a
 * whole.
 */
package com.belretra.pulsar.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.R
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────
//  Sky-blue Pulsar 스플래시
//  외부 에셋(아이콘) + 절차형 그리드/레이더 스윕 레이어 +
//  최하단 터미널 대시보드(펄스 스트림·보안부트). 무한 심볼(hero)은 중앙 고정.
// ─────────────────────────────────────────────────────────────────────────

private val SplashBg      = Color(0xFF05070A)
private val GridLine      = Color(0xFF13202B)
private val SkyLux        = Color(0xFF38BDF8)
private val GoldLux       = Color(0xFFFBBF24)
private val Champagne     = Color(0xFFFDE9B0)
private val TextMain      = Color(0xFFE9F1FA)
private val TextDim       = Color(0xFF7C8EA3)

private const val SPLASH_HOLD_MS  = 3000L   // 3초 고정 노출
private const val SPLASH_FADE_MS  = 420L
/**
 * Width-to-height ratio of the logo, used to turn a chosen width into a height and back when the
 * height cap applies.
 */
private const val LOGO_ASPECT     = 1.793f
private const val LOGO_WIDTH_RATIO      = 0.8f
/**
 * Vertical anchor of the logo, the radar and the grid's centre lines, as a fraction of canvas
 * height.
 */
private const val LOGO_CENTER_Y_RATIO   = 0.335f
/**
 * Cap on logo height as a fraction of canvas height; it only takes effect on wide, short canvases.
 */
private const val LOGO_MAX_HEIGHT_RATIO = 0.31f

/**
 * Runs its own timers and calls onFinished once, SPLASH_FADE_MS after exiting first becomes true.
 * A later tap or the hold timer firing again finds exiting already true, so the keyed effect does
 * not restart.
 */
@Composable
fun PulsarSplashScreen(onFinished: () -> Unit) {
    val infinite = rememberInfiniteTransition(label = "splash720")
    // Each value runs linearly from 0 to 1 and restarts, so callers multiply it by 360° or 2π to
    // get an angle. The periods differ, so the layers drift out of step with each other.
    val sweep by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart), label = "sweep")
    val tickDrift by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(48000, easing = LinearEasing), RepeatMode.Restart), label = "ticks")
    val orbitGold by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(4200, easing = LinearEasing), RepeatMode.Restart), label = "orbitGold")
    val orbitSky by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(4200, easing = LinearEasing), RepeatMode.Restart), label = "orbitSky")
    // Uses Reverse, so breath swings 0→1→0 every 5.2 s. Logo scale and glow follow it back and
    // forth with no jump.
    val breath by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Reverse), label = "breath")
    val wave by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Restart), label = "wave")
    val shimmer by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(5200, easing = LinearEasing), RepeatMode.Restart), label = "shimmer")

    var exiting by remember { mutableStateOf(false) }
    var dashboard by remember { mutableStateOf(false) }
    var bootMs by remember { mutableStateOf(0L) }

    // The start time is taken before the 220 ms delay, so the first elapsed time shown is already
    // about 0.22 s.
    LaunchedEffect(Unit) {
        val start = System.currentTimeMillis()
        delay(220)
        dashboard = true
        // Updates the clock every 50 ms and stops once exiting is true. The check runs only
        // between delays, so one more tick can land after exit begins.
        while (!exiting) { bootMs = System.currentTimeMillis() - start; delay(50) }
    }
    // Starts the exit on a timer. A tap on the Box can set exiting earlier.
    LaunchedEffect(Unit) { delay(SPLASH_HOLD_MS); exiting = true }
    LaunchedEffect(exiting) { if (exiting) { delay(SPLASH_FADE_MS); onFinished() } }
    // Master opacity: it stays at 1 until exiting, then tweens to 0 over the same 420 ms that the
    // onFinished delay waits.
    val fade by animateFloatAsState(
        targetValue = if (exiting) 0f else 1f,
        animationSpec = tween(SPLASH_FADE_MS.toInt()),
        label = "fade",
    )
    // Starting at false and flipping after 260 ms gives animateFloatAsState a real target change,
    // so the bar visibly grows from 0.06 to 1. It finishes about 2.36 s in, before the 3 s hold
    // ends.
    var bootStarted by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(260); bootStarted = true }
    val bootProgress by animateFloatAsState(
        targetValue = if (bootStarted) 1f else 0.06f,
        animationSpec = tween(2100, easing = androidx.compose.animation.core.FastOutSlowInEasing),
        label = "boot",
    )

    val context = LocalContext.current
    // Decodes once per context. Any exception or a null decode leaves logo null, and the Canvas
    // then skips only the bitmap draws.
    val logo = remember(context) {
        runCatching {
            // inScaled = false keeps the bitmap at its stored pixel size with no density scaling,
            // since it is redrawn into a computed dstSize anyway.
            val o = BitmapFactory.Options().apply { inScaled = false; inPreferredConfig = Bitmap.Config.ARGB_8888 }
            BitmapFactory.decodeResource(context.resources, R.drawable.pulsar_infinity_hd, o)?.asImageBitmap()
        }.getOrNull()
    }
    val interaction = remember { MutableInteractionSource() }

    // indication = null lets a tap end the splash early without showing a ripple.
    Box(modifier = Modifier.fillMaxSize().background(SplashBg).clickable(interactionSource = interaction, indication = null) { exiting = true }, contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Every canvas layer is centred on this point, a third of the way down the canvas, not
            // at its middle.
            val cx = size.width / 2f; val cy = size.height * LOGO_CENTER_Y_RATIO
            drawSplashGrid(cx, cy)
            drawRadar(cx, cy, sweep, tickDrift, fade)
            // Example: a 1080×2400 canvas gives logoW = 864 and logoH ≈ 481.9, under maxH = 744,
            // so there is no clamp. A 2400×1080 canvas gives logoH ≈ 1070.8 > 334.8, so the height
            // is clamped and logoW becomes ≈ 600.3.
            var logoW = size.width * LOGO_WIDTH_RATIO; var logoH = logoW / LOGO_ASPECT
            val maxH = size.height * LOGO_MAX_HEIGHT_RATIO
            if (logoH > maxH) { logoH = maxH; logoW = logoH * LOGO_ASPECT }
            // Maps breath 0..1 to a scale of 0.986..1.014, a ±1.4% pulse around the clamped size.
            val scale = 1f + (breath - 0.5f) * 0.014f * 2f
            logoW *= scale; logoH *= scale
            // The 0.01 threshold skips glow and bitmap work in the last moments of the fade, when
            // they would be nearly invisible.
            if (fade > 0.01f) drawSymbolGlow(cx, cy, logoW, logoH, breath, fade)
            // 중앙 고정: dstSize 를 상·하로 정확히 반반씩 분배
            if (logo != null && fade > 0.01f) {
                // Screen blend lightens the dark background without darkening anything, so the
                // logo's own dark pixels do not cover the grid and radar beneath.
                drawImage(logo, dstOffset = IntOffset((cx - logoW / 2f).roundToInt(), (cy - logoH / 2f).roundToInt()), dstSize = IntSize(logoW.roundToInt(), logoH.roundToInt()), alpha = fade, blendMode = BlendMode.Screen, filterQuality = FilterQuality.High)
                // A second additive pass of the same image at 0.05..0.14 × fade brightens the logo
                // in step with breath.
                drawImage(logo, dstOffset = IntOffset((cx - logoW / 2f).roundToInt(), (cy - logoH / 2f).roundToInt()), dstSize = IntSize(logoW.roundToInt(), logoH.roundToInt()), alpha = ((0.05f + 0.09f * breath).toFloat()) * fade, blendMode = BlendMode.Plus, filterQuality = FilterQuality.High)
            }
            // Both orbits share one period. The seed offsets 0 and 0.5 keep the gold and sky dots
            // half a cycle apart, so each sits on the opposite loop of the figure-eight.
            drawInfinityOrbit(cx, cy, logoW, logoH, orbitGold, GoldLux, Champagne, fade, 0f)
            drawInfinityOrbit(cx, cy, logoW, logoH, orbitSky, SkyLux, Color(0xFFBDEBFF), fade, 0.5f)
            drawSplashSparks(cx, cy, logoW, logoH, shimmer, fade)
            drawCornerBrackets(fade)
        }

        // 최하단 터미널 대시보드 (펄스 스트림 + 보안부트)
        SplashDashboard(
            visible = dashboard, fade = fade, bootSeconds = bootMs / 1000f, bootProgress = bootProgress, wave = wave,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(horizontal = 26.dp).padding(bottom = 88.dp),
        )
    }
}

/**
 * Lines are stepped outward from (cx, cy) in both directions with the same spacing, so a line
 * always passes through the logo centre and the cells stay square. This layer ignores fade.
 */
private fun DrawScope.drawSplashGrid(cx: Float, cy: Float) {
    // Example: on a 1080-wide canvas, cell = 120 px, so about 9 columns cross the width, and rows
    // use the same 120 px spacing from cy.
    val cell = size.width / 9f; val thin = 0.6.dp.toPx()
    var x = cx; var i = 0
    while (x < size.width) { drawLine(GridLine.copy(alpha = 0.55f), Offset(x, 0f), Offset(x, size.height), thin); x += cell; i++ }
    x = cx - cell
    while (x > 0f) { drawLine(GridLine.copy(0.55f), Offset(x, 0f), Offset(x, size.height), thin); x -= cell }
    var y = cy
    while (y < size.height) { drawLine(GridLine.copy(0.42f), Offset(0f, y), Offset(size.width, y), thin); y += cell }
    y = cy - cell
    while (y > 0f) { drawLine(GridLine.copy(0.42f), Offset(0f, y), Offset(size.width, y), thin); y -= cell }
    // Draws the two centre axes last, brighter and thicker than the cell lines.
    drawLine(Color(0xFF1B3448).copy(alpha = 0.9f), Offset(cx, 0f), Offset(cx, size.height), 0.9.dp.toPx())
    drawLine(Color(0xFF1B3448).copy(alpha = 0.9f), Offset(0f, cy), Offset(size.width, cy), 0.9.dp.toPx())
}

/**
 * Builds the radar from three rings, a faint core fill, two tick rings turning in opposite
 * directions, a fading sweep wedge and a gradient sweep line. Radii are fractions of canvas width,
 * so the outer ring reaches about 92% of the width.
 */
private fun DrawScope.drawRadar(cx: Float, cy: Float, sweep: Float, tickDrift: Float, fade: Float) {
    if (fade <= 0.01f) return
    val radius1 = size.width * 0.235f; val radius2 = size.width * 0.350f; val radius3 = size.width * 0.462f
    val ringStroke = 0.8.dp.toPx()
    listOf(radius1 to 0.30f, radius2 to 0.22f, radius3 to 0.17f).forEach { (radius, alpha) -> drawCircle(SkyLux.copy(alpha = alpha * fade), radius, Offset(cx, cy), style = Stroke(ringStroke)) }
    drawCircle(
        brush = Brush.radialGradient(listOf(SkyLux.copy(alpha = 0.035f * fade), Color.Transparent), Offset(cx, cy), radius1),
        radius = radius1, center = Offset(cx, cy),
    )
    val angleBase = tickDrift * 360f
    // Gives 60 ticks, 6° apart, on the outer ring. Multiples of 30° give 12 longer (8 dp),
    // brighter major ticks. The whole ring turns once every 48 s.
    for (degree in 0 until 360 step 6) {
        val major = degree % 30 == 0
        val rad = Math.toRadians((degree + angleBase).toDouble())
        val tickLen = (if (major) 8 else 4).dp.toPx()
        val innerRadius = radius3 - tickLen
        drawLine(
            SkyLux.copy(alpha = (if (major) 0.55f else 0.30f) * fade),
            Offset((cx + cos(rad) * innerRadius).toFloat(), (cy + sin(rad) * innerRadius).toFloat()),
            Offset((cx + cos(rad) * radius3).toFloat(), (cy + sin(rad) * radius3).toFloat()),
            (if (major) 1.1f else 0.8f).dp.toPx(),
        )
    }
    // Only multiples of 30° pass the check, giving 12 ticks on the middle ring. Subtracting half
    // of angleBase turns them the other way at half speed.
    for (degree in 0 until 360 step 10) {
        if (degree % 30 != 0) continue
        val rad = Math.toRadians((degree - angleBase * 0.5f).toDouble())
        val innerRadius = radius2 - 5.dp.toPx()
        drawLine(
            SkyLux.copy(alpha = 0.34f * fade),
            Offset((cx + cos(rad) * innerRadius).toFloat(), (cy + sin(rad) * innerRadius).toFloat()),
            Offset((cx + cos(rad) * radius2).toFloat(), (cy + sin(rad) * radius2).toFloat()),
            0.9.dp.toPx(),
        )
    }
    // Compose arc angles are in degrees from the +x axis and grow clockwise on screen, as does the
    // sin/cos line below, so the wedge trails behind the sweep line.
    val sweepDeg = 360f * sweep
    val sliceCount = 26
    for (s in 0 until sliceCount) {
        // Each slice steps 2.6° further back and is 2.8° wide, so slices overlap slightly. Alpha
        // falls as (1−t)², from 0.048 down; at full fade, slices from s = 21 on drop below 0.002
        // and are skipped, leaving about a 55° tail.
        val t = s / sliceCount.toFloat(); val alpha = (1f - t) * (1f - t) * 0.048f * fade; if (alpha < 0.002f) continue
        drawArc(SkyLux.copy(alpha = alpha), sweepDeg - (s + 1) * 2.6f, 2.8f, true, Offset(cx - radius3, cy - radius3), Size(radius3 * 2, radius3 * 2), blendMode = BlendMode.Plus)
    }
    // The gradient runs from transparent at the centre to 0.45 × fade at the rim, so the line
    // brightens toward its tip.
    val rad = Math.toRadians(sweepDeg.toDouble())
    drawLine(brush = Brush.linearGradient(listOf(SkyLux.copy(alpha = 0f), SkyLux.copy(alpha = 0.45f * fade)), Offset(cx, cy), Offset((cx + cos(rad) * radius3).toFloat(), (cy + sin(rad) * radius3).toFloat())), start = Offset(cx, cy), end = Offset((cx + cos(rad) * radius3).toFloat(), (cy + sin(rad) * radius3).toFloat()), strokeWidth = 1.2.dp.toPx())
    drawCircle(SkyLux.copy(alpha = 0.55f * fade), 1.6.dp.toPx(), Offset(cx, cy))
}

/**
 * Two additive radial halos behind the logo: a gold one, slightly below centre, that breathes, and
 * a fixed sky one offset up and to the right.
 */
private fun DrawScope.drawSymbolGlow(cx: Float, cy: Float, logoW: Float, logoH: Float, breath: Float, fade: Float) {
    drawCircle(brush = Brush.radialGradient(listOf(GoldLux.copy(alpha = (0.045f + 0.025f * breath) * fade), Color.Transparent), Offset(cx, cy + logoH * 0.04f), logoW * 0.52f), radius = logoW * 0.52f, center = Offset(cx, cy + logoH * 0.04f), blendMode = BlendMode.Plus)
    drawCircle(brush = Brush.radialGradient(listOf(SkyLux.copy(alpha = 0.035f * fade), Color.Transparent), Offset(cx + logoW * 0.26f, cy - logoH * 0.10f), logoW * 0.42f), radius = logoW * 0.42f, center = Offset(cx + logoW * 0.26f, cy - logoH * 0.10f), blendMode = BlendMode.Plus)
}

/**
 * Traces a lemniscate-like path of two circles-turned-ellipses that meet at (cx, cy), drawing a
 * fading tail of dots and a glowing head at the given phase.
 */
private fun DrawScope.drawInfinityOrbit(cx: Float, cy: Float, logoW: Float, logoH: Float, phase: Float, headTint: Color, tailTint: Color, fade: Float, seed: Float) {
    if (fade <= 0.01f) return
    // ∞ 두 루프의 가로 반지름과 세로 반경
    val d = logoW * 0.208f
    val ryb = logoH * 0.400f

    fun pointAt(p: Float): Offset {
        // Kotlin's % keeps the sign of the dividend, so a negative tail position such as −0.1
        // gives −0.1 and is wrapped here to 0.9.
        val u = ((p + seed) % 1f).let { if (it < 0f) it + 1f else it }
        val a: Double
        val lx: Float; val ly: Float
        // u = 0 → a = π → (cx, cy); u = 0.25 → a = 0 → rightmost point cx + 2d; u = 0.5 switches
        // to the left loop at a = 0 → cx again; u = 0.75 → a = π → cx − 2d. The right loop runs
        // with decreasing a, the left with increasing a, forming the crossing.
        if (u < 0.5f) { a = Math.PI - (u / 0.5f) * 2.0 * Math.PI; lx = cx + d + cos(a).toFloat() * d; ly = cy + sin(a).toFloat() * ryb }
        else { a = ((u - 0.5f) / 0.5f) * 2.0 * Math.PI; lx = cx - d + cos(a).toFloat() * d; ly = cy + sin(a).toFloat() * ryb }
        return Offset(lx, ly)
    }

    // 54 samples spread over 0.28 of a cycle behind the head.
    val seg = 54
    val tailSpan = 0.28f
    // 꼬리: i 가 클수록 더 과거 위치이며, 선두에 가까울수록 진하게 그린다.
    for (i in seg downTo 1) {
        val p = phase - tailSpan * (i.toFloat() / seg)
        val pos = pointAt(p)
        val u = 1f - i.toFloat() / seg          // 1 = 선두(신선함), 0 = 꼬리 끝(소멸)
        // At full fade, alpha is u² × 0.8, so the oldest samples (i from 48 to 54) fall under
        // 0.012 and are skipped. Dot radius grows from 0.7 dp toward 2.7 dp near the head.
        val a = (u * u) * 0.8f * fade
        if (a < 0.012f) continue
        drawCircle(tailTint.copy(alpha = a * 0.55f), (0.7f + u * u * 2.0f).dp.toPx(), pos, blendMode = BlendMode.Plus)
    }
    // Head layering: a 9 dp white-to-tint radial glow, then a solid white 1.7 dp core, then two
    // tinted dots trailing at 0.05 and 0.10 of a cycle.
    val head = pointAt(phase)
    val glowR = 9.dp.toPx()
    drawCircle(brush = Brush.radialGradient(colors = listOf(Color.White.copy(alpha = 0.42f * fade), headTint.copy(alpha = 0.26f * fade), Color.Transparent), center = head, radius = glowR), radius = glowR, center = head, blendMode = BlendMode.Plus)
    drawCircle(Color.White.copy(alpha = 0.95f * fade), 1.7.dp.toPx(), head, blendMode = BlendMode.Plus)
    // k = 1 gives alpha 0.39 and radius 1.8 dp; k = 2 gives alpha 0.23 and radius 1.3 dp.
    // coerceAtLeast keeps alpha from going negative.
    for (k in 1..2) { val pk = pointAt(phase - k * 0.050f); drawCircle(headTint.copy(alpha = ((0.55f - k * 0.16f) * fade).coerceAtLeast(0f)), (2.3f - k * 0.5f).dp.toPx(), pk, blendMode = BlendMode.Plus) }
}

/**
 * Places 12 twinkling dots on an ellipse slightly larger than the logo; each dot's angle is fixed,
 * and only its distance and brightness animate.
 */
private fun DrawScope.drawSplashSparks(cx: Float, cy: Float, logoW: Float, logoH: Float, shimmer: Float, fade: Float) {
    val n = 12; val tau = Math.PI * 2.0
    for (k in 0 until n) {
        // 0.618 = 황금비 — 반복되어도 글자 주변 전체를 골고루 채우는 저불일치(low-discrepancy) 분포
        val base = ((k * 0.618034f) % 1f) * tau
        val phase = shimmer * tau + k * 0.7f
        // drift runs 0..1, so rx breathes between 0.50 and 0.60 of logoW and ry between 0.55 and
        // 0.61 of logoH. k × 0.7 gives each spark its own timing.
        val drift = 0.5f + 0.5f * sin(phase).toFloat()
        val rx = logoW * (0.50f + 0.10f * drift); val ry = logoH * (0.55f + 0.06f * drift)
        val sx = cx + cos(base.toDouble()).toFloat() * rx; val sy = cy + sin(base.toDouble()).toFloat() * ry
        // The abs of a sine at twice the shimmer rate gives a brightness from 0.2 to 0.7 that
        // peaks four times per shimmer cycle.
        val twinkle = abs(sin(shimmer * tau * 2f + k * 1.3f).toFloat()) * 0.5f + 0.2f
        // Alternates sky and champagne; odd sparks are also 0.4 dp larger.
        val tint = if (k % 2 == 0) SkyLux else Champagne
        drawCircle(tint.copy(alpha = 0.5f * twinkle * fade), (0.8f + (k % 2) * 0.4f).dp.toPx(), Offset(sx, sy), blendMode = BlendMode.Plus)
    }
}

/**
 * Draws an L-shaped bracket in each corner, inset 18 dp with 24 dp arms; square caps close the
 * joint where the two arms meet.
 */
private fun DrawScope.drawCornerBrackets(fade: Float) {
    val m = 18.dp.toPx(); val len = 24.dp.toPx(); val stroke = 1.4.dp.toPx()
    val c = SkyLux.copy(alpha = 0.50f * fade); val w = size.width; val h = size.height
    drawLine(c, Offset(m, m), Offset(m + len, m), stroke, cap = StrokeCap.Square)
    drawLine(c, Offset(m, m), Offset(m, m + len), stroke, cap = StrokeCap.Square)
    drawLine(c, Offset(w - m, m), Offset(w - m - len, m), stroke, cap = StrokeCap.Square)
    drawLine(c, Offset(w - m, m), Offset(w - m, m + len), stroke, cap = StrokeCap.Square)
    drawLine(c, Offset(m, h - m), Offset(m + len, h - m), stroke, cap = StrokeCap.Square)
    drawLine(c, Offset(m, h - m), Offset(m, h - m - len), stroke, cap = StrokeCap.Square)
    drawLine(c, Offset(w - m, h - m), Offset(w - m - len, h - m), stroke, cap = StrokeCap.Square)
    drawLine(c, Offset(w - m, h - m), Offset(w - m, h - m - len), stroke, cap = StrokeCap.Square)
}

/**
 * Bottom overlay: titles, a live elapsed-time readout, the animated pulse trace, three fixed
 * label/value pairs and a boot progress bar. All opacity comes from k.
 */
@Composable private fun SplashDashboard(visible: Boolean, fade: Float, bootSeconds: Float, bootProgress: Float, wave: Float, modifier: Modifier = Modifier) {
    val reveal by animateFloatAsState(if (visible) 1f else 0f, animationSpec = tween(700), label = "dashboard")
    // reveal tweens in over 700 ms once visible turns true (at 220 ms), and fade takes it back out
    // on exit. Their product k fades the whole column both ways.
    val k = (reveal * fade).coerceIn(0f, 1f); val accent = SkyLux
    Column(modifier = modifier.fillMaxWidth()) {
        Text(text = "ZERO PULSAR", color = TextMain.copy(alpha = k), fontFamily = FontFamily.Monospace, fontSize = 25.sp, fontWeight = FontWeight.Light, letterSpacing = 7.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(9.dp))
        Text(text = "\ubb34\uc11c\ubc84 \u00b7 \ubb34\ucd94\uc801 \u00b7 \uc554\ud638\ud654 \uc804\uc220 \ubcf4\uc548", color = TextDim.copy(alpha = k * 0.95f), fontFamily = FontFamily.Monospace, fontSize = 9.5.sp, letterSpacing = 2.2.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(26.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "PULSE STREAM", color = accent.copy(alpha = k * 0.85f), fontFamily = FontFamily.Monospace, fontSize = 8.sp, letterSpacing = 2.4.sp)
            Spacer(Modifier.weight(1f))
            // String.format uses the default locale, so the decimal separator can differ between
            // devices.
            Text(text = String.format("%.2f s", bootSeconds), color = TextDim.copy(alpha = k * 0.9f), fontFamily = FontFamily.Monospace, fontSize = 8.sp, letterSpacing = 1.0.sp)
        }
        Spacer(Modifier.height(6.dp))
        Canvas(modifier = Modifier.fillMaxWidth().height(38.dp)) { drawPulseStream(wave, k) }
        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Weight 1 on each metric splits the row into three equal columns around the 1 dp
            // dividers.
            SplashMetric("SERVER", "NONE", k, Modifier.weight(1f)); SplashDivider(k)
            SplashMetric("TRACE", "ZERO", k, Modifier.weight(1f)); SplashDivider(k)
            SplashMetric("CIPHER", "256-GCM", k, Modifier.weight(1f))
        }
        Spacer(Modifier.height(26.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "SECURE BOOT", color = TextDim.copy(alpha = k * 0.95f), fontFamily = FontFamily.Monospace, fontSize = 8.sp, letterSpacing = 2.4.sp)
            Spacer(Modifier.weight(1f))
            Text(text = "V7.4.0", color = accent.copy(alpha = k * 0.85f), fontFamily = FontFamily.Monospace, fontSize = 8.sp, letterSpacing = 1.0.sp)
        }
        Spacer(Modifier.height(7.dp))
        // The track and the fill share height and corner clip, so the fill sits flush inside the
        // track.
        Box(modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF12202C).copy(alpha = k)), contentAlignment = Alignment.TopStart) {
            // The fraction is clamped because fillMaxWidth requires a value in 0..1. At the 0.06
            // start value, a thin sliver shows before the boot animation begins.
            Box(modifier = Modifier.fillMaxWidth(bootProgress.coerceIn(0f, 1f)).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Brush.horizontalGradient(listOf(accent.copy(alpha = k), Color(0xFF7DD3FC).copy(alpha = k)))))
        }
        Spacer(Modifier.height(9.dp))
        Text(text = "AES-256-GCM \u00b7 PFS \u00b7 ZERO SERVER", color = TextDim.copy(alpha = k * 0.75f), fontFamily = FontFamily.Monospace, fontSize = 7.5.sp, letterSpacing = 1.6.sp, modifier = Modifier.fillMaxWidth())
    }
}

@Composable private fun SplashMetric(label: String, value: String, k: Float, modifier: Modifier = Modifier) {
    Column(modifier = modifier.padding(start = 2.dp)) {
        Text(text = label, color = TextDim.copy(alpha = k * 0.85f), fontFamily = FontFamily.Monospace, fontSize = 7.5.sp, letterSpacing = 1.8.sp)
        Spacer(Modifier.height(4.dp))
        Text(text = value, color = TextMain.copy(alpha = k * 0.95f), fontFamily = FontFamily.Monospace, fontSize = 10.5.sp, letterSpacing = 1.2.sp)
    }
}

/**
 * A 1×30 dp vertical rule between metric columns, in the grid line colour.
 */
@Composable private fun SplashDivider(k: Float) { Box(modifier = Modifier.width(1.dp).height(30.dp).background(GridLine.copy(alpha = k * 1.2f))) }

/**
 * Draws a moving trace as the sum of three sine waves sampled at 97 points, with a wide faint
 * stroke under a thin gradient stroke and a dot at the right end.
 */
private fun DrawScope.drawPulseStream(phase: Float, k: Float) {
    if (k <= 0.01f) return
    // mid sits at 55% of the height. The three amplitudes add up to at most 0.37h, so y stays
    // between about 0.18h and 0.92h, inside the canvas.
    val w = size.width; val h = size.height; val mid = h * 0.55f; val steps = 96
    val line = Path(); val glow = Path()
    for (i in 0..steps) {
        val x = w * i / steps; val t = i / steps.toFloat()
        // The phase terms shift each wave at a different speed and direction: the 7.5-cycle wave
        // and the slow 3.1 wave use −phase, and the 19-cycle ripple uses +phase, so the trace does
        // not slide as a whole.
        val wobble = sin(((t * 7.5f - phase * 2f) * Math.PI)).toFloat() * h * 0.20f
        val spike = sin(((t * 19f + phase * 3f) * Math.PI)).toFloat() * h * 0.07f
        val drift = sin(((t * 3.1f - phase) * Math.PI)).toFloat() * h * 0.10f
        val y = mid + wobble + spike + drift
        // Both paths follow the same points. They differ only in how they are stroked below.
        if (i == 0) { line.moveTo(x, y); glow.moveTo(x, y) } else { line.lineTo(x, y); glow.lineTo(x, y) }
    }
    drawPath(glow, SkyLux.copy(alpha = 0.14f * k), style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))
    // The gradient's outer stops fade both ends of the trace to 0.20 × k, with the bright 0.95
    // stop left of centre.
    val lineBrush = Brush.horizontalGradient(listOf(SkyLux.copy(alpha = 0.20f * k), SkyLux.copy(alpha = 0.95f * k), SkyLux.copy(alpha = 0.75f * k), SkyLux.copy(alpha = 0.20f * k)))
    drawPath(line, brush = lineBrush, style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round))
    // Evaluates the same three-sine formula at t = 1, so the dot rides the last point of the
    // trace, inset 1 dp from the right edge.
    val picX = w - 1.dp.toPx(); val picY = mid + sin(((7.5f - phase * 2f) * Math.PI)).toFloat() * h * 0.20f + sin(((19f + phase * 3f) * Math.PI)).toFloat() * h * 0.07f + sin(((3.1f - phase) * Math.PI)).toFloat() * h * 0.10f
    drawCircle(Color(0xFFBDEBFF).copy(alpha = 0.9f * k), 1.6.dp.toPx(), Offset(picX, picY))
}
