/*
 * Draws a full-screen decoy night-sky page over the app and routes every way of closing it to one
 * onDismiss callback. PrivacyCurtainOverlay stacks a gradient Box, one Canvas of seeded stars and
 * a crescent, a scrollable text Column and a bottom handle. twoFingerSwipe and detectTapGestures
 * both sit on the outer Box's modifier chain. Every star's alpha is scaled by one shared
 * infinite-transition value, so the sky pulses as a whole while each star keeps its own fixed
 * brightness factor.
 */
package com.belretra.pulsar.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin
import kotlin.random.Random

/**
 * Privacy mode "curtain" — a decoy night-sky briefing drawn over the screen.
 * It is dismissed by a two-finger upward swipe, a double-tap or long-press
 * anywhere, or the small handle at the bottom edge.
 */

private val CURTAIN_BODY = listOf(
    "오늘 밤 하늘에는 해왕성 부근을 지나는 달이 남동쪽 낮은 곳에서 붉게 떠오릅니다. 대기 굴절이 커지는 시간대라 지평선 근처일수록 색이 진하게 보입니다.",
    "제임스 웹 우주망원경이 찍은 최근 관측 자료에서는 나선은하 외곽의 가스 흐름이 예상보다 규칙적이라는 결과가 나왔습니다. 별 생성이 끝난 뒤에도 은하가 천천히 물질을 재활용한다는 설명이 힘을 얻고 있습니다.",
    "지구 저궤도를 도는 위성은 매일 수십 기가바이트의 측정값을 내려보냅니다. 밤에는 그 중 일부가 육안으로도 보입니다 — 움직이지 않는 별과 구분되는 점 하나가 낮보다 훨씬 선명합니다.",
)

/**
 * Two-finger vertical swipe detector. Pointer events are observed on the
 * initial pass without being consumed. When all fingers are lifted, fires
 * [onSwipeDown] if the average finger Y grew by at least [downThresholdPx],
 * or [onSwipeUp] if it shrank by at least [upThresholdPx].
 */
fun Modifier.twoFingerSwipe(
    downThresholdPx: Float = 110f,
    upThresholdPx: Float = 90f,
    onSwipeDown: () -> Unit = {},
    onSwipeUp: () -> Unit = {},
): Modifier = pointerInput(Unit) {
    // Each pass of this block covers one gesture, from the first press until every pointer is up,
    // and the three vars are reset per gesture, so a swipe never inherits the start point of the
    // previous one.
    awaitEachGesture {
        var active = false
        // NaN means no frame with two pressed pointers has been seen yet; startY is then set once
        // from the first such frame and held.
        var startY = Float.NaN
        var lastAvgY = Float.NaN
        while (true) {
            // The Initial pass sees events before the children inside the Box handle them, and
            // nothing is consumed, so scrolling, taps and the handle click still get the same
            // events.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only pressed pointers count, so a finger lifting in this event has already dropped
            // out of the average.
            val ptrs = event.changes.filter { it.pressed }
            // Single-finger frames are skipped, so when fingers lift one at a time lastAvgY keeps
            // the last two-finger average and later one-finger motion is not measured.
            if (ptrs.size >= 2) {
                active = true
                // Example: fingers at y=400 and 500 give 450; ending at 330 and 390 gives 360, so
                // delta is -90, which meets the default up threshold and fires onSwipeUp.
                val avg = ptrs.map { it.position.y }.average().toFloat()
                if (startY.isNaN()) startY = avg
                lastAvgY = avg
            }
            if (ptrs.isEmpty()) {
                // A gesture that never had two fingers down ends here with no callback.
                if (active && !startY.isNaN()) {
                    val delta = lastAvgY - startY
                    // Down is tested first; with the defaults, any delta strictly between -90 and
                    // 110 fires nothing.
                    when {
                        delta >= downThresholdPx -> onSwipeDown()
                        delta <= -upThresholdPx -> onSwipeUp()
                    }
                }
                // Returning ends this gesture; awaitEachGesture then waits for the next first
                // press.
                return@awaitEachGesture
            }
        }
    }
}

/**
 * The overlay keeps no shown/hidden state of its own, so the caller must remove it when onDismiss
 * runs; a two-finger downward swipe does nothing here because onSwipeDown keeps its empty default.
 */
@Composable
fun PrivacyCurtainOverlay(
    onDismiss: () -> Unit,
    headline: String = "오늘의 밤하늘 브리핑",
    body: List<String> = CURTAIN_BODY,
) {
    // 120 stars from a fixed seed so the sky looks the same each time.
    val stars = remember {
        val rng = Random(1420)
        List(120) {
            // x and y are fractions later scaled by canvas width and height, radius falls in 0.6
            // to 2.2 and is drawn as dp, and phase spans about one sine period in radians.
            Star(
                x = rng.nextFloat(),
                y = rng.nextFloat() * 0.72f,  // keep stars in the upper part of the screen
                radius = 0.6f + rng.nextFloat() * 1.6f,
                phase = rng.nextFloat() * 6.28f,
            )
        }
    }
    // One transition drives a single alpha that sweeps linearly from 0.35 to 1 over 4.2 s and
    // back, shared by all stars.
    val twinkle = rememberInfiniteTransition(label = "curtain")
    val twinkleAlpha by twinkle.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "twinkle",
    )
    val dateLine = remember {
        // Any formatting exception becomes an empty string, which hides the date Text below.
        runCatching {
            SimpleDateFormat("yyyy년 M월 d일 · 밤", Locale.KOREA).format(Date())
        }.getOrDefault("")
    }

    // Both gesture detectors wrap the whole overlay rather than one child, so they see input over
    // the sky and the text alike.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF060A16), Color(0xFF0A1224), Color(0xFF05070E)),
                ),
            )
            .twoFingerSwipe(onSwipeUp = onDismiss)
            .pointerInput(Unit) {
                // double-tap / long-press anywhere on the curtain also dismisses it.
                detectTapGestures(
                    onDoubleTap = { onDismiss() },
                    onLongPress = { onDismiss() },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // sky: star specks, a soft moon glow and a crescent moon cut out by a
        // circle in the background color, all on a single canvas.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // stars
            for (s in stars) {
                // The per-star factor maps sin(phase) into 0.25..1 and is multiplied by the shared
                // pulse; phase 0 gives 0.625, and at the pulse's low of 0.35 that is about 0.22.
                val a = (0.25f + 0.75f * (0.5f + 0.5f * sin(s.phase))) * twinkleAlpha
                drawCircle(
                    color = Color(0xFFDCE6FF).copy(alpha = a.coerceIn(0.05f, 1f)),
                    radius = s.radius.dp.toPx(),
                    center = Offset(s.x * w, s.y * h),
                )
            }
            // crescent moon
            val moonCenter = Offset(w * 0.78f, h * 0.17f)
            // Faint wide disc of radius 0.16w at (0.78w, 0.17h) forms the glow.
            drawCircle(
                color = Color(0xFFF3EAD2).copy(alpha = 0.10f),
                radius = w * 0.16f,
                center = moonCenter,
            )
            // Drawn after the glow in the gradient's middle color and shifted 0.035w right and
            // 0.01h up; its left edge at 0.67w versus the glow's 0.62w leaves the lit crescent on
            // the left.
            drawCircle(
                color = Color(0xFF0A1224),
                radius = w * 0.145f,
                center = Offset(w * 0.815f, h * 0.16f),
            )
        }

        // text block, top-left
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "NIGHT SKY · DAILY",
                color = Color(0xFF8FA2C8).copy(alpha = 0.55f),
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                headline,
                color = Color(0xFFEAF0FA),
                fontSize = 21.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.2.sp,
            )
            Spacer(Modifier.height(6.dp))
            // Skipped when the date could not be formatted; the spacers around it remain.
            if (dateLine.isNotEmpty()) {
                Text(
                    dateLine,
                    color = Color(0xFF9AAAC8).copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(Modifier.height(20.dp))
            body.forEachIndexed { i, paragraph ->
                Text(
                    paragraph,
                    color = Color(0xFFD3DCEC).copy(alpha = 0.82f),
                    fontSize = 12.5.sp,
                    lineHeight = 21.sp,
                )
                // The last paragraph gets 26 dp instead of 14 to set the body apart from the
                // footer note; an empty body list adds no paragraphs or spacers.
                Spacer(Modifier.height(if (i < body.lastIndex) 14.dp else 26.dp))
            }
            // The footer note and the label below are fixed text and do not follow headline or
            // body.
            Text(
                "· 오늘 밤 21시 40분, 남쪽 하늘 낮은 곳에서 가장 밝게 보입니다.",
                color = Color(0xFF9AAAC8).copy(alpha = 0.55f),
                fontSize = 10.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(40.dp))
            Text(
                "읽는 중",
                color = Color(0xFF8FA2C8).copy(alpha = 0.28f),
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(28.dp))
        }

        // small tap target at the bottom edge that also dismisses the curtain.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 10.dp)
                .size(width = 54.dp, height = 26.dp)
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            // The 4 dp dot is only the visible mark; the 54 by 26 dp parent receives the click.
            Box(
                Modifier
                    .size(4.dp)
                    .background(Color(0xFF9AAAC8).copy(alpha = 0.22f), CircleShape),
            )
        }
    }
}
