/*
 * Builds two button actions for a Compose row that drive one shared CausalChainEntanglement and
 * write status text into caller-owned states. The build action begins a chain from a fresh 32-byte
 * root, appends four messages and opens one entry with the chain's links. The loss action
 * simulates losing one message and counts the results that fail.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belretra.pulsar.crypto.CausalChainEntanglement
import com.belretra.pulsar.crypto.HybridCryptoEngine

@Composable
internal fun TenTechCausalRow(
    entanglement: CausalChainEntanglement,
    causalLine: MutableState<String>,
    log: MutableState<String>
) {
    // Keyed on entanglement, so the lambda is rebuilt only when a different instance is passed in.
    val build = remember(entanglement) {
        {
            val root = HybridCryptoEngine.randomBytes(32)
            // begin runs before any append, so the four messages join the chain started from this
            // root.
            entanglement.begin(root)
            // Index i pairs each message with one Long, e.g. message 2 gets 118.
            listOf(120L, 140L, 118L, 132L).forEachIndexed { i, t ->
                entanglement.append("메시지 $i", t)
            }
            val links = entanglement.links()
            // Index 3 is the last appended entry, and result.ok picks the status word.
            val result = entanglement.open(3, links)
            causalLine.value = "사슬 ${entanglement.size()}개 · ${if (result.ok) "정상" else "실패"}"
            log.value = "⏳ ${entanglement.chainLine()}"
        }
    }
    val loss = remember(entanglement) {
        {
            val states = entanglement.simulateLoss(1)
            // broken counts the states whose ok is false and is shown against the total, e.g. 3/4.
            val broken = states.count { !it.ok }
            causalLine.value = "결손 시뮬 · ${broken}/${states.size} 해독 불가"
            log.value = "⏳ 메시지 1개 누락 → 이후 ${broken}건 사슬 파손"
        }
    }
    SmallRow(
        *arrayOf(
            "사슬 4개" to build,
            "2번 결손" to loss
        )
    )
}
