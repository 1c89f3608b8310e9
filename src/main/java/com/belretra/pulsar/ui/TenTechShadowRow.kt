/*
 * Shows two buttons that exercise SemanticShadowVault. One passes a fixed three-entry history to
 * shadow and lists each result's cover text. The other calls authorize and switches the line
 * between a shown and a locked label.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belretra.pulsar.core.SemanticShadowVault

@Composable
internal fun TenTechShadowRow(
    shadowLine: MutableState<String>,
    log: MutableState<String>
) {
    // remember has no key, so this lambda is created once and kept across recompositions.
    val showShadow = remember {
        {
            // Each Triple holds a Boolean flag, a sender label and a time string, and shadow
            // receives them in this order.
            val history = listOf(
                Triple(true, "나", "21:04"),
                Triple(false, "노드-A", "21:05"),
                Triple(true, "나", "21:06")
            )
            val shadow = SemanticShadowVault.shadow(history)
            shadowLine.value = "위장 ON · ${shadow.joinToString(" / ") { it.cover }}"
            log.value = "🎭 직전 대화 ${shadow.size}건 위장 · 원문은 PIN 재확인 전까지 숨김"
        }
    }
    val reveal = remember {
        {
            // authorize is called with true here, and its Boolean result alone picks both the line
            // and the log text.
            val ok = SemanticShadowVault.authorize(true)
            shadowLine.value = if (ok) "복귀 · 원문 표시" else "잠금 유지"
            log.value = "🎭 복귀 확인 ${if (ok) "OK" else "거부 · PIN 미설정"}"
        }
    }
    SmallRow(
        *arrayOf(
            "위장 ON" to showShadow,
            "복귀(PIN 확인됨)" to reveal
        )
    )
}
