/*
 * Draws a calculator keypad from CALCULATOR_ROWS and sends every tap through the local press
 * helper. The helper passes the current expression, the key and the secret to
 * CalculatorDisguise.press. It stores the returned expression and display text in remembered
 * state, then forwards the raw key to onPress. Composition reads only display, so the screen shows
 * nothing that the press step did not return.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.advanced.CalculatorDisguise

// 계산기 위장 키패드 — advanced/CalculatorDisguise.press 가 받는 키들. 줄마다 (키, 너비 가중치).
private val CALCULATOR_ROWS = listOf(
    listOf("AC" to 1f, "⌫" to 1f, "÷" to 1f, "×" to 1f),
    listOf("7" to 1f, "8" to 1f, "9" to 1f, "-" to 1f),
    listOf("4" to 1f, "5" to 1f, "6" to 1f, "+" to 1f),
    listOf("1" to 1f, "2" to 1f, "3" to 1f, "=" to 1f),
    listOf("0" to 3f, "." to 1f),
)

/**
 * 계산기 위장 화면. 평범한 계산기로 동작하고, 비밀 수식([secret])을 입력하고 = 을 누르면
 * 게이트가 PIN 단계로 넘어간다. 표시창은 [CalculatorDisguise.press] 결과를 그대로 쓰므로
 * 비밀 수식은 입력 중에도 화면에 나타나지 않는다. 키마다 [onPress]로 게이트에 전달한다.
 */
@Composable
fun CalculatorDisguiseScreen(
    secret: String,
    onPress: (String) -> Unit,
) {
    // Colours are fixed rather than read from the Pulsar palette, so the disguise looks like a
    // stock calculator in every theme.
    val ink = Color(0xFFF5F5F5)
    // This is the input to the next CalculatorDisguise.press call; it starts empty, so the first
    // key begins a fresh expression.
    var expression by remember { mutableStateOf("") }
    // Shows 0 until the first press returns a display string, after which it only ever holds
    // step.display.
    var display by remember { mutableStateOf("0") }

    fun press(key: String) {
        // The step is computed from the expression before this key, so keys have to be applied one
        // at a time, in tap order.
        val step = CalculatorDisguise.press(expression, key, secret)
        // The secret formula resets the local expression, as the gate does with its own copy.
        expression = if (step.action == CalculatorDisguise.Action.OPEN_PULSAR) "" else step.expression
        display = step.display
        // The raw key is forwarded, not the step, so whatever listens on onPress works from keys
        // alone and not from this screen's result.
        onPress(key)
    }

    // Bottom arrangement, together with the weighted spacer under the label, pins the display and
    // keypad to the lower edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(14.dp),
        verticalArrangement = Arrangement.Bottom,
    ) {
        Text("계산기", color = Color(0xFF9E9E9E), fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        // Right-aligned and capped at two lines, so a long result wraps once and any further text
        // is cut off.
        Text(
            display,
            color = ink,
            fontSize = 46.sp,
            maxLines = 2,
            textAlign = TextAlign.End,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 18.dp),
        )
        for (row in CALCULATOR_ROWS) {
            // Weights split the width left after the 10dp gaps; in the last row 0 takes 3 of 4
            // shares and . takes 1.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                for ((key, weight) in row) {
                    // Operators, including =, get the orange fill.
                    val operator = key in setOf("÷", "×", "-", "+", "=")
                    // AC and backspace are function keys: grey fill and black text.
                    val function = key == "AC" || key == "⌫"
                    // Height 68 with corner radius 34 gives fully rounded ends, so weight-1 keys
                    // are pills and the wide 0 is a stadium.
                    Box(
                        Modifier
                            .weight(weight)
                            .height(68.dp)
                            .background(
                                when {
                                    operator -> Color(0xFFFF9F0A)
                                    function -> Color(0xFFA5A5A5)
                                    else -> Color(0xFF333333)
                                },
                                RoundedCornerShape(34.dp),
                            )
                            .clickable { press(key) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only function keys use black text, which contrasts with their light grey
                        // fill.
                        Text(key, color = if (function) Color.Black else ink, fontSize = 26.sp)
                    }
                }
            }
            // Added after every row, the last one included, so 10dp also sits under the 0 row.
            Spacer(Modifier.height(10.dp))
        }
    }
}
