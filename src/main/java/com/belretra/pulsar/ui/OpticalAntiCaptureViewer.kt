/*
 * Draws a privacy layer over composable content: outside a horizontal clear slit, every row is
 * covered with a grid of dark noise cells, and the slit itself gets a faint blue tint. A drag
 * anywhere on the box moves the slit to the pointer's height fraction and also stores it in the
 * viewer. The viewer holds the clamped slit position and a per-cell hash, so each cell keeps the
 * same shade on every redraw.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun OpticalAntiCaptureLayer(
    viewer: OpticalAntiCaptureViewer,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Local state drives redraws, because the viewer's slitY is a plain var that Compose does not
    // observe; it is read only on first composition.
    var slit by remember { mutableStateOf(viewer.slitY) }
    val slitPx = with(LocalDensity.current) { 44.dp.toPx() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Dragging moves the clear slit to the pointer's relative height.
                detectDragGestures { change, _ ->
                    slit = (change.position.y / size.height.toFloat().coerceAtLeast(1f)).coerceIn(0.02f, 0.98f)
                    viewer.moveSlit(slit)
                }
            },
    ) {
        content()
        if (viewer.enabled) {
            Canvas(Modifier.matchParentSize()) {
                val cell = 6f
                // With a height of 1000 px, slit 0.5 and a 100 px slit, the band runs from 450 to
                // 550, clamped to the canvas.
                val slitTop = (size.height * slit - slitPx / 2f).coerceAtLeast(0f)
                val slitBottom = (size.height * slit + slitPx / 2f).coerceAtMost(size.height)
                var y = 0f
                var row = 0
                // Cover every row outside the slit with a grid of noise cells.
                while (y < size.height) {
                    // A row is skipped if it overlaps the band at all. With slitTop 450, the row
                    // at y=444 ends exactly at 450 and is still drawn.
                    val disrupted = y + cell > slitTop && y < slitBottom
                    if (!disrupted) {
                        var x = 0f
                        while (x < size.width) {
                            val n = viewer.noiseAt(row, (x / cell).toInt())
                            // Noise in 0..1 maps to shades from 0.03 to 0.19, with green raised
                            // and blue lowered.
                            val shade = 0.03f + n * 0.16f
                            drawRect(Color(shade, shade * 1.12f, shade * 0.92f), Offset(x, y), Size(cell, cell))
                            x += cell
                        }
                    }
                    y += cell
                    // Skipped rows still advance the row index, so each cell's noise stays tied to
                    // its position.
                    row++
                }
                // Height is at least 1 px, so a collapsed band still shows a tint line.
                drawRect(Color(0xFF38BDF8).copy(alpha = 0.10f), Offset(0f, slitTop), Size(size.width, (slitBottom - slitTop).coerceAtLeast(1f)))
            }
        }
    }
}

/**
 * 스포트라이트 차단 뷰어의 상태: 켜져 있으면 [OpticalAntiCaptureLayer]가 맑은 틈([slitY], 높이 비율) 밖을
 * 잡음 격자로 덮는다. 잡음은 칸마다 정해진 값(0..1)이라 같은 칸은 늘 같은 명암이다.
 */
class OpticalAntiCaptureViewer(val enabled: Boolean, slitY: Float = 0.5f) {
    var slitY: Float = slitY.coerceIn(0.02f, 0.98f)
        private set

    fun moveSlit(y: Float) {
        slitY = y.coerceIn(0.02f, 0.98f)
    }

    fun noiseAt(row: Int, col: Int): Float {
        // Int multiplication wraps on overflow, and the result depends only on row and column.
        var h = row * 73856093 xor col * 19349663
        h = h xor (h ushr 13)
        h *= 0x5bd1e995
        h = h xor (h ushr 15)
        // The low 16 bits divided by 65535 give a value from 0 to 1 inclusive.
        return (h and 0xFFFF) / 65535f
    }
}

