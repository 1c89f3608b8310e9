/*
 * Shows two actions that split a fixed message with a fresh 16-byte random value through
 * TriChannelShardedEcho and then try to restore it, once from every shard and once from only the
 * first two.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belretra.pulsar.crypto.HybridCryptoEngine
import com.belretra.pulsar.net.TriChannelShardedEcho

@Composable
internal fun TenTechTriSection(
    tri: TriChannelShardedEcho,
    triLine: MutableState<String>,
    log: MutableState<String>,
) {
    SmallRow(
        "3채널 분해" to remember(tri) {
            {
                val split = tri.split("집결지 30분 뒤 이동", HybridCryptoEngine.randomBytes(16))
                triLine.value = tri.statusLines(split).joinToString(" / ")
                // Restore gets every shard, so back.ok chooses between the recovered text and
                // FAIL.
                val back = tri.restore(split.shards)
                log.value = "🌫️ 3조각 복원 ${if (back.ok) "OK · ${back.text}" else "FAIL"}"
            }
        },
        "2조각 복원" to remember(tri) {
            {
                val split = tri.split("집결지 30분 뒤 이동", HybridCryptoEngine.randomBytes(16))
                val two = split.shards.take(2)
                val back = tri.restore(two)
                // The labels of the shards that restore reports as missing are joined with commas.
                log.value = "🌫️ 조각 부족 → 복원 불가 · 누락 ${back.missing.joinToString(",") { it.label }}"
            }
        },
    )
}
